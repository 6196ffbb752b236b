/*
 * Mirrors chain transactions into an Elasticsearch index named "transactions" and answers address
 * and text searches against it. A single static client is shared by every method here.
 * fullReIndexing drops and recreates the index, then walks the chain backwards from the previous
 * block recorded in the TkmCSBS singleton, while update indexes only that one previous block. Each
 * block file is JSON whose message is itself JSON for an InternalBlockBean. Each of its
 * transactions is checked through TkmWallet into a TransactionBox and flattened into a
 * TransactionCacheBean document. The search methods build a query sorted by notBefore, newest
 * first, and join the hit sources into one JSON array string.
 */
package com.prinovan.takamaka.replica;

import com.prinovan.takamaka.replica.data.TransactionCacheBean;
import com.prinovan.takamakachain.block.InternalBlockBean;
import com.prinovan.takamakachain.block.PrivateBlockTxBean;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.transactions.InternalTransactionBean;
import com.prinovan.takamakachain.transactions.TransactionBean;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.TkmWallet;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.MultiMatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * related to sync Takamaka block chain data with elasticSearch
 */
public class ReplicaUtils {

    /**
     * Built once when the class loads and used by every method, over plain HTTP to localhost on
     * port 9200; close shuts it down and nothing here builds a new one.
     */
    public static RestHighLevelClient client = new RestHighLevelClient(
            RestClient.builder(
                    new HttpHost("localhost", 9200, "http")

            ));

    /**
     * deletes the given index, if present, and creates it again with the given
     * number of shards
     *
     * @param index
     * @param shards
     * @throws IOException
     */
    public static void deleteAndCreateIndex(String index, int shards) throws IOException {
        // A status error from the server, such as an index that does not exist yet, is caught so
        // that creation still runs; other IOExceptions reach the caller.
        try {
            DeleteIndexRequest deleteRequest = new DeleteIndexRequest(index);
            client.indices().delete(deleteRequest, RequestOptions.DEFAULT);
        } catch (ElasticsearchStatusException ex) {
            System.out.println("Index already cleaned.");
        }
        // The shard count comes from the caller; fullReIndexing passes 128.
        CreateIndexRequest request = new CreateIndexRequest(index);
        request.settings(Settings.builder()
                .put("index.number_of_shards", shards));
        // Addresses and hashes are matched whole, not split into words, and notBefore sorts as a
        // number even while the index is empty.
        request.mapping("_doc", "from", "type=keyword", "to", "type=keyword", "SITH", "type=keyword", "transactionHash", "type=keyword", "notBefore", "type=long");
        // A status error here is only printed, so the method returns normally even if the index
        // was not created and an existing index keeps its old settings and mapping.
        try {
            client.indices().create(request, RequestOptions.DEFAULT);
        } catch (ElasticsearchStatusException e) {
            System.out.println("Index already exists...");
        }
    }

    /**
     * walks the chain backwards from the given block to the genesis block and
     * indexes all the transactions in elasticSearch
     *
     * @param epoch
     * @param slot
     * @param blockhash
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void indexing(int epoch, int slot, String blockhash) throws FileNotFoundException, IOException {
        // The walk stops when the hash is null or, inside the loop, when a block has no previous
        // block; each pass reads the file named by the hash plus ".block" under that epoch and
        // slot.
        while (blockhash != null) {
            Path blockPath = FileHelper.getBlockPath(epoch, slot, blockhash + ".block");
            String data = FileHelper.readStringFromFile(blockPath);
            // The file holds a TransactionBean whose message is the JSON of the block itself, so
            // it is decoded twice.
            TransactionBean tbb = TkmTextUtils.transactionBeanFromJson(data);
            InternalBlockBean ibb = TkmTextUtils.internalBlockBeanFromJson(tbb.getMessage());
            // One listener serves every request for this block: successes are ignored and failures
            // are only printed, so a failed document is not retried and the walk goes on.
            ActionListener<IndexResponse> listener = new ActionListener<IndexResponse>() {
                @Override
                public void onResponse(IndexResponse indexResponse) {
                }

                @Override
                public void onFailure(Exception e) {
                    System.err.println("Transaction not indexed in elasticsearch: " + e.getMessage());
                }
            };

            // Null from, to, red and green values become "", so these fields are stored as
            // strings; red and green are stored as the text of their toString.
            for (PrivateBlockTxBean transaction : ibb.getTransactions()) {
                IndexRequest req = new IndexRequest("transactions");
                TransactionBox tbox = TkmWallet.verifyTransactionIntegrity(transaction.getTb());
                req.source(TkmTextUtils.toJson(new TransactionCacheBean(tbox.sith(),
                        tbox.isValid(),
                        tbox.from() == null ? "" : tbox.from(),
                        tbox.to() == null ? "" : tbox.to(),
                        tbox.messageInternalTB(),
                        tbox.notBeforeUNIX(),
                        tbox.redValue() == null ? "" : tbox.redValue().toString(),
                        tbox.greenValue() == null ? "" : tbox.greenValue().toString(),
                        tbox.type(),
                        tbox.transactionHash(),
                        tbox.epoch(),
                        tbox.slot()
                )), XContentType.JSON);

                // indexAsync returns at once and the loop moves to the next transaction and block
                // without waiting, so requests may still be in flight when this method returns.
                client.indexAsync(req, RequestOptions.DEFAULT, listener);

            }

            // A block with no previous block is the last one read; its transactions are already
            // queued above.
            if (ibb.getPreviousBlock() == null) {
                break;
            }
            // The previous-block reference decodes into an InternalTransactionBean that supplies
            // the next epoch, slot and hash, e.g. epoch 3, slot 7 and message h lead to reading
            // h.block for epoch 3, slot 7.
            InternalTransactionBean pb = TkmTextUtils.internalTransactionBeanFromJson(ibb.getPreviousBlock().getMessage());
            epoch = pb.getEpoch();
            slot = pb.getSlot();
            blockhash = pb.getMessage();
        }
    }

    /**
     * only indexes the transactions of the previous block: runs a full
     * re-indexing first when the chain is at epoch 0, slot 1
     */
    public static void update() {
        // At epoch 0, slot 1 the whole index is rebuilt instead, so the index is created before
        // any single-block update.
        if (TkmCSBS.i().getEpoch() == 0 && TkmCSBS.i().getSlot() == 1) {
            fullReIndexing();
            return;
        }
        try {

            // Only the block recorded as previous in the chain state is read; earlier blocks are
            // assumed to be indexed already.
            Path blockPath = FileHelper.getBlockPath(TkmCSBS.i().getPreviousEpoch(), TkmCSBS.i().getPreviousSlot(), TkmCSBS.i().getPreviousBlockHash() + ".block");
            String data = FileHelper.readStringFromFile(blockPath);
            TransactionBean tbb = TkmTextUtils.transactionBeanFromJson(data);
            InternalBlockBean ibb = TkmTextUtils.internalBlockBeanFromJson(tbb.getMessage());
            ActionListener<IndexResponse> listener = new ActionListener<IndexResponse>() {
                @Override
                public void onResponse(IndexResponse indexResponse) {
                }

                @Override
                public void onFailure(Exception e) {
                    System.err.println("Transaction not indexed in elasticsearch: " + e.getMessage());
                }
            };

            // Same document layout as indexing, so both paths store identical fields.
            for (PrivateBlockTxBean transaction : ibb.getTransactions()) {
                IndexRequest req = new IndexRequest("transactions");
                TransactionBox tbox = TkmWallet.verifyTransactionIntegrity(transaction.getTb());
                req.source(TkmTextUtils.toJson(new TransactionCacheBean(tbox.sith(),
                        tbox.isValid(),
                        tbox.from() == null ? "" : tbox.from(),
                        tbox.to() == null ? "" : tbox.to(),
                        tbox.messageInternalTB(),
                        tbox.notBeforeUNIX(),
                        tbox.redValue() == null ? "" : tbox.redValue().toString(),
                        tbox.greenValue() == null ? "" : tbox.greenValue().toString(),
                        tbox.type(),
                        tbox.transactionHash(),
                        tbox.epoch(),
                        tbox.slot()
                )), XContentType.JSON);

                client.indexAsync(req, RequestOptions.DEFAULT, listener);
            }

        } catch (FileNotFoundException e) {
            // Only a missing block file is caught: it is logged and nothing from that block is
            // indexed.
            Log.logStacktrace(Level.SEVERE, e);
        }

    }

    /**
     * lists the transactions by address and type
     *
     * @param address
     * @param type
     * @return
     * @throws IOException
     */
    public static String listTransactionsByAddressAndType(String address, String type) throws IOException {
        SearchRequest searchRequest = new SearchRequest();
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        searchRequest.indices("transactions");

        // Both clauses must hold: the type must match transactionType and the address must match
        // from or to, which the index maps as keyword so the whole address is compared.
        MatchQueryBuilder qType = QueryBuilders.matchQuery("transactionType", type);
        MultiMatchQueryBuilder qAddress = QueryBuilders.multiMatchQuery(address, "from", "to");
        BoolQueryBuilder q = QueryBuilders.boolQuery().must(qType).must(qAddress);

        sourceBuilder.query(q);
        // notBefore is mapped as long, so the sort is numeric and works even before any document
        // exists.
        sourceBuilder.sort(new FieldSortBuilder("notBefore").order(SortOrder.DESC));
        searchRequest.source(sourceBuilder);

        // Every search prints its query JSON to standard output.
        System.out.println(sourceBuilder.toString());
        // No size is set, so Elasticsearch returns only its default page of hits (10).
        SearchResponse search = client.search(searchRequest, RequestOptions.DEFAULT);

        SearchHits result = search.getHits();
        SearchHit[] hits = result.getHits();

        String hitSources = "";
        // Each source is a JSON object, so two hits {a} and {b} give "{a},{b}," and, after
        // trimming, "[{a},{b}]".
        for (SearchHit hit : hits) {

            hitSources += hit.getSourceAsString() + ",";
        }
        // Drops the trailing comma. With no hits, hitSources is "" and the end index is -1, so
        // StringUtils gives "" and the result is "[]".
        hitSources = StringUtils.substring(hitSources, 0, hitSources.length() - 1);
        return "[" + hitSources + "]";
    }

    /**
     * lists the transactions belonging to the given address
     *
     * @param address
     * @return
     * @throws IOException
     */
    public static String listTransactionsByAddress(String address) throws IOException {
        SearchRequest searchRequest = new SearchRequest();
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        searchRequest.indices("transactions");
        // The address may match either the sender or the receiver field.
        MultiMatchQueryBuilder multiMatchQuery = QueryBuilders.multiMatchQuery(address, "from", "to");

        sourceBuilder.query(multiMatchQuery);
        sourceBuilder.sort(new FieldSortBuilder("notBefore").order(SortOrder.DESC));
        searchRequest.source(sourceBuilder);

        System.out.println(sourceBuilder.toString());
        SearchResponse search = client.search(searchRequest, RequestOptions.DEFAULT);

        SearchHits result = search.getHits();
        SearchHit[] hits = result.getHits();

        String hitSources = "";
        for (SearchHit hit : hits) {

            hitSources += hit.getSourceAsString() + ",";
        }
        // Same trimming as above: no hits give "[]".
        hitSources = StringUtils.substring(hitSources, 0, hitSources.length() - 1);
        return "[" + hitSources + "]";
    }

    /**
     * lists the transactions coming from the given address
     *
     * @param address
     * @return
     * @throws IOException
     */
    public static String listTransactionsByAddressFrom(String address) throws IOException {
        SearchRequest searchRequest = new SearchRequest();
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        searchRequest.indices("transactions");
        // Only the from field is searched, so only transactions sent by this address match.
        MultiMatchQueryBuilder multiMatchQuery = QueryBuilders.multiMatchQuery(address, "from");
        sourceBuilder.query(multiMatchQuery);

        sourceBuilder.sort(new FieldSortBuilder("notBefore").order(SortOrder.DESC));
        searchRequest.source(sourceBuilder);

        System.out.println(sourceBuilder.toString());
        SearchResponse search = client.search(searchRequest, RequestOptions.DEFAULT);

        SearchHits result = search.getHits();
        SearchHit[] hits = result.getHits();

        String hitSources = "";
        for (SearchHit hit : hits) {

            hitSources += hit.getSourceAsString() + ",";
        }
        hitSources = StringUtils.substring(hitSources, 0, hitSources.length() - 1);
        return "[" + hitSources + "]";
    }

    /**
     * lists the transactions going to the given address
     *
     * @param address
     * @return
     * @throws IOException
     */
    public static String listTransactionsByAddressTo(String address) throws IOException {
        SearchRequest searchRequest = new SearchRequest();
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        searchRequest.indices("transactions");
        // Only the to field is searched, so only transactions received by this address match.
        MultiMatchQueryBuilder multiMatchQuery = QueryBuilders.multiMatchQuery(address, "to");
        sourceBuilder.query(multiMatchQuery);

        sourceBuilder.sort(new FieldSortBuilder("notBefore").order(SortOrder.DESC));
        searchRequest.source(sourceBuilder);

        System.out.println(sourceBuilder.toString());
        SearchResponse search = client.search(searchRequest, RequestOptions.DEFAULT);

        SearchHits result = search.getHits();
        SearchHit[] hits = result.getHits();

        String hitSources = "";
        for (SearchHit hit : hits) {

            hitSources += hit.getSourceAsString() + ",";
        }
        hitSources = StringUtils.substring(hitSources, 0, hitSources.length() - 1);
        return "[" + hitSources + "]";
    }

    /**
     * searches the transactions by address, message, hash or SITH
     *
     * @param data
     * @return
     * @throws IOException
     */
    public static String searchTransactions(String data) throws IOException {
        SearchRequest searchRequest = new SearchRequest();
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        searchRequest.indices("transactions");
        // One input is matched against five fields at once, so a hash, an address or message text
        // can each find a transaction.
        MultiMatchQueryBuilder multiMatchQuery = QueryBuilders.multiMatchQuery(data, "from", "to", "message", "transactionHash", "SITH");
        sourceBuilder.query(multiMatchQuery);
        sourceBuilder.sort(new FieldSortBuilder("notBefore").order(SortOrder.DESC));
        searchRequest.source(sourceBuilder);

        System.out.println(sourceBuilder.toString());
        SearchResponse search = client.search(searchRequest, RequestOptions.DEFAULT);

        SearchHits result = search.getHits();
        SearchHit[] hits = result.getHits();

        String hitSources = "";
        for (SearchHit hit : hits) {

            hitSources += hit.getSourceAsString() + ",";
        }
        hitSources = StringUtils.substring(hitSources, 0, hitSources.length() - 1);
        return "[" + hitSources + "]";
    }

    /**
     * full re-indexing of the chain
     */
    public static void fullReIndexing() {
        try {
            // The escape codes print the text in bold green on terminals that support ANSI colors.
            System.out.println("\u001b[32;1mIndexing node...\u001b[0m");
            // Dropping the index first keeps a rebuild from storing each transaction twice.
            ReplicaUtils.deleteAndCreateIndex("transactions", 128);
            // The walk starts at the previous block in the chain state and follows previous-block
            // links back to the first block.
            ReplicaUtils.indexing(TkmCSBS.i().getPreviousEpoch(), TkmCSBS.i().getPreviousSlot(), TkmCSBS.i().getPreviousBlockHash());
            System.out.println("\u001b[32;1mIndex finished.\u001b[0m");
        } catch (IOException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
        }
    }

    /**
     * closes the connection to elasticSearch
     *
     * @throws IOException
     */
    public static void close() throws IOException {
        // Closes the shared static client; later calls in this class would still use the same
        // closed instance.
        client.close();
    }
}

/*
 * Stores hex-keyed beans for balances, stakes, stake undos, accepted bets by holder,
 * over-the-limit entries and blocks in JSON bucket files, and reads them back. Query beans are
 * built first from transactions, payback maps or ids. Each base64 URL address, or block id,
 * becomes a hex key, and both directions of the mapping are recorded. Read and write methods group
 * those keys into buckets named by their first depth characters, with depth taken from the status
 * bean's type. They find each bucket file through the status bean's archive path map, and writes
 * record new bucket paths in that map.
 */
package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.block.TkmRewardBean;
import com.prinovan.takamakachain.db.embedded.balance.BalanceBean;
import com.prinovan.takamakachain.db.embedded.node.NodeManagerBean;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashAlgorithmNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashEncodeException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashProviderNotFoundException;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.smartContracts.TransactionReferenceBean;
import com.prinovan.takamakachain.state.ChainStateBean;
import com.prinovan.takamakachain.state.TkmStateHelper;
import com.prinovan.takamakachain.support.ChainManager;
import com.prinovan.takamakachain.transactions.StakeBean;
import com.prinovan.takamakachain.transactions.StakeUndoBean;
import com.prinovan.takamakachain.transactions.TkmStakeBeanHelper;
import com.prinovan.takamakachain.utils.F;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByHolderBean;
import com.prinovan.takamakachain.utils.chainInfo.BlocksBean;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * reads and writes files on disk
 */
public class TkmKeyWriter {

    private static final Object TKW_LOCK = new Object();

    /**
     * Shortcut for createStatusBean with the BALANCE type, so balance addresses are later grouped
     * with that type's depth.
     */
    public static KeyWriterStatusBean createBalanceStatusBean(int epoch, int slot, String uid) {
        return createStatusBean(FixedParameters.HexKeyWriter.BALANCE, epoch, slot, uid);
    }

    /**
     * Builds a status bean for one epoch, slot and uid of the given type. Its archive path map
     * starts empty, so until an update method records paths, retrieve methods given this bean
     * count each bucket as not found and update methods take their new-bucket branch. The type
     * stored here is what the bucket-map builders read to choose the bucket key length.
     */
    public static KeyWriterStatusBean createStatusBean(FixedParameters.HexKeyWriter type, int epoch, int slot, String uid) {
        KeyWriterStatusBean kwsb = new KeyWriterStatusBean();
        kwsb.setEpoch(epoch);
        kwsb.setSlot(slot);
        kwsb.setUid(uid);
        kwsb.setArchivePathMap(new ConcurrentSkipListMap<>());
        kwsb.setTypeOfTransactions(type);
        // The directory helper is called with the same coordinates and type; its return value is
        // discarded.
        FileHelper.getKeyWriterBucketDirectory(epoch, slot, uid, type);
        return kwsb;
    }

    /**
     * This factory and the sibling factories below all use ConcurrentSkipListMap for every map.
     * That lets the parallel streams in the query builders add to them from several threads, and
     * keeps hex keys in ascending order for bucket grouping.
     */
    private static KeyWriterBalancesOverTheLimitBean getEmptyKeyWriterBalancesOverTheLimit() {
        KeyWriterBalancesOverTheLimitBean kwBOTL = new KeyWriterBalancesOverTheLimitBean();
        kwBOTL.setHexAddressSetToUrl64(new ConcurrentSkipListMap<>());
        kwBOTL.setHexToBalanceOverTheLimitBean(new ConcurrentSkipListMap<>());
        kwBOTL.setUrl64AddressSetToHex(new ConcurrentSkipListMap<>());
        return kwBOTL;
    }

    /**
     * Empty balance bean: both address mappers and the hex-to-balance map start empty. A builder
     * that only registers addresses, as the payback overload does, leaves the balance map empty.
     */
    public static KeyWriterBalancesBean getEmptyKWBalanceBean() {
        KeyWriterBalancesBean kwBB = new KeyWriterBalancesBean();
        kwBB.setHexAddressSetToUrl64(new ConcurrentSkipListMap<>());
        kwBB.setUrl64AddressSetToHex(new ConcurrentSkipListMap<>());
        kwBB.setHexToBalanceBean(new ConcurrentSkipListMap<>());
        return kwBB;
    }

    /**
     * Empty stake undo bean with both mappers and the hex-to-undo map empty.
     */
    private static KeyWriterStakeUndoBean getEmptyStakeUndoBean() {
        KeyWriterStakeUndoBean kwSU = new KeyWriterStakeUndoBean();
        kwSU.setHexAddressSetToUrl64(new ConcurrentSkipListMap<>());
        kwSU.setUrl64AddressSetToHex(new ConcurrentSkipListMap<>());
        kwSU.setHexToStakeUndoBean(new ConcurrentSkipListMap<>());
        return kwSU;
    }

    /**
     * Empty blocks bean; block keys are hashes of id strings rather than converted addresses, but
     * the same two mappers are used.
     */
    private static KeyWriterBlocksBean getEmptyBlockBean() {
        KeyWriterBlocksBean kwbb = new KeyWriterBlocksBean();
        kwbb.setHexAddressSetToUrl64(new ConcurrentSkipListMap<>());
        kwbb.setUrl64AddressSetToHex(new ConcurrentSkipListMap<>());
        kwbb.setHexToBlocksBean(new ConcurrentSkipListMap<>());
        return kwbb;
    }

    /**
     * Empty transaction reference bean, filled through pushTransactionReferenceBean by
     * putTransactionReference.
     */
    private static KeyWriterTransactionReferenceBean getEmptyTransactionReferenceBean() {
        KeyWriterTransactionReferenceBean kwTRB = new KeyWriterTransactionReferenceBean();
        kwTRB.setHexAddressSetToUrl64(new ConcurrentSkipListMap<>());
        kwTRB.setUrl64AddressSetToHex(new ConcurrentSkipListMap<>());
        kwTRB.setHexToTransactionReferenceBean(new ConcurrentSkipListMap<>());
        return kwTRB;
    }

    /**
     * Empty accepted-bet-by-holder bean shared by both accepted bet query builders.
     */
    private static KeyWriterAcceptedBetByHolderBean getEmptyAcceptedBetByHolderBean() {
        KeyWriterAcceptedBetByHolderBean keyWriterAcceptedBetByHolderBean = new KeyWriterAcceptedBetByHolderBean();
        keyWriterAcceptedBetByHolderBean.setHexAddressSetToUrl64(new ConcurrentSkipListMap<>());
        keyWriterAcceptedBetByHolderBean.setUrl64AddressSetToHex(new ConcurrentSkipListMap<>());
        keyWriterAcceptedBetByHolderBean.setHexToAcceptedHolderBean(new ConcurrentSkipListMap<>());
        return keyWriterAcceptedBetByHolderBean;
    }

    /**
     * Collects the addresses touched by the given transactions into a stake undo bean keyed by
     * hex. Null boxes and boxes failing isValid are dropped. Because | binds tighter than &&, the
     * last condition reads (!stakeAndStakeUndoOnly | isStakeUndo | isStake). With the flag false
     * every valid box passes; with it true only STAKE and STAKE_UNDO boxes do. tbox.type() is
     * reached only after the null check has passed. A null array gives an empty bean.
     */
    public static KeyWriterStakeUndoBean getKeyWriterStakeUndoQueryBean(TransactionBox[] transactions, boolean stakeAndStakeUndoOnly) {
        KeyWriterStakeUndoBean kwSU = getEmptyStakeUndoBean();
        if (transactions != null) {
            // Boxes are handled on a parallel stream, so addTransactionToSet runs from several
            // threads on the same bean. A repeated address converts to the same hex key each time.
            Arrays.stream(transactions).parallel()
                    .filter((TransactionBox tbox) -> tbox != null && tbox.isValid()
                            && !stakeAndStakeUndoOnly | tbox.type().equals(KeyContexts.TransactionType.STAKE_UNDO) | tbox.type().equals(KeyContexts.TransactionType.STAKE))
                    .forEach((TransactionBox tbox) -> {
                        // Sender and receiver are both registered; a null side is skipped rather
                        // than passed to fromB64UrlToHEX.
                        if (tbox.from() != null) {
                            String hexAddr = TkmSignUtils.fromB64UrlToHEX(tbox.from());
                            kwSU.addTransactionToSet(hexAddr, tbox.from());
                        }
                        if (tbox.to() != null) {
                            String hexAddr = TkmSignUtils.fromB64UrlToHEX(tbox.to());
                            kwSU.addTransactionToSet(hexAddr, tbox.to());
                        }
                    });
        }
        return kwSU;
    }

    /**
     * Same collection as the stake undo builder but with no type filter: every non-null valid box
     * contributes its sender and receiver.
     */
    public static KeyWriterAcceptedBetByHolderBean getKeyWriterAcceptedBetByHolderQueryBean(TransactionBox[] transactions) {
        KeyWriterAcceptedBetByHolderBean acceptedBetByHolderBean = getEmptyAcceptedBetByHolderBean();
        if (transactions != null) {
            Arrays.stream(transactions).parallel()
                    .filter((TransactionBox tbox) -> tbox != null && tbox.isValid())
                    .forEach((TransactionBox tbox) -> {
                        if (tbox.from() != null) {
                            String hexAddr = TkmSignUtils.fromB64UrlToHEX(tbox.from());
                            acceptedBetByHolderBean.addTransactionToSet(hexAddr, tbox.from());
                        }
                        if (tbox.to() != null) {
                            String hexAddr = TkmSignUtils.fromB64UrlToHEX(tbox.to());
                            acceptedBetByHolderBean.addTransactionToSet(hexAddr, tbox.to());
                        }
                    });
        }
        return acceptedBetByHolderBean;
    }

    /**
     * Overload for reward paybacks: every value of the map contributes its URL address, converted
     * to hex, and the map's own keys are not used. A null map gives an empty bean.
     */
    public static KeyWriterAcceptedBetByHolderBean getKeyWriterAcceptedBetByHolderQueryBean(ConcurrentSkipListMap<String, TkmRewardBean> payBackList) {
        KeyWriterAcceptedBetByHolderBean acceptedBetByHolderBean = getEmptyAcceptedBetByHolderBean();
        if (payBackList != null) {
            payBackList.values().parallelStream()
                    .forEach(trb -> {
                        String hexAddr = TkmSignUtils.fromB64UrlToHEX(trb.getUrl64Addr());
                        acceptedBetByHolderBean.addTransactionToSet(hexAddr, trb.getUrl64Addr());
                    });
        }
        return acceptedBetByHolderBean;
    }

    /**
     * Same as the payback overload above, but fills an empty stake bean, whose keys retriveStake
     * can then use to load those holders' stakes.
     */
    public static KeyWriterStakeBean getKeyWriterStakeByHolderQueryBean(ConcurrentSkipListMap<String, TkmRewardBean> payBackList) {
        KeyWriterStakeBean stakeBetByHolderBean = getEmptyStakeBean();
        if (payBackList != null) {
            payBackList.values().parallelStream()
                    .forEach(trb -> {
                        String hexAddr = TkmSignUtils.fromB64UrlToHEX(trb.getUrl64Addr());
                        stakeBetByHolderBean.addTransactionToSet(hexAddr, trb.getUrl64Addr());
                    });
        }
        return stakeBetByHolderBean;
    }

    /**
     * Runs only when kwGS's stake bean and modVal hold exactly the same hex keys. It then loads
     * stakes from disk for those addresses and fills only the ones not already in memory. Finally
     * it copies modVal's hex-to-URL pairs into both mappers of kwGS's accepted bet bean. When the
     * key sets differ, only the F.r call is made and kwGS is left as it was.
     */
    public static void callBetsEvaluationOnModifiedBalances(KeyWriterGlobalStatus kwGS,
            KeyWriterAcceptedBetByHolderBean modVal) {
        // Set equality counts members only, not order: {a1.., b2..} on both sides passes, {a1..}
        // against {a1.., b2..} does not.
        if (kwGS.getStake().getHexToBase64URLMapper().keySet()
                .equals(
                        modVal.getHexToBase64URLMapper().keySet()
                )
        ) {
            // The stake status bean tells retriveStake which bucket files exist.
            // overwriteStakeLeftToRight then keeps every in-memory stake and adds only disk stakes
            // missing from memory, so a stake already held in kwGS is never replaced by its disk
            // copy.
            ConcurrentSkipListMap<String, StakeBean> retriveStake = retriveStake(kwGS.getStake(), kwGS.getStatusStake());
            overwriteStakeLeftToRight(kwGS, retriveStake);
            if (modVal != null) {
                // Only the two mappers are filled and no AcceptedBetByHolderBean is stored.
                // updateAcceptedBetByHolder builds its bucket map from the hex-to-URL mapper, so
                // it still visits these addresses. The puts run from parallel workers on
                // concurrent maps.
                modVal.getHexToBase64URLMapper().keySet().parallelStream().forEach(hex -> {
                    String url = modVal.getHexToBase64URLMapper().get(hex);
                    kwGS.getAcceptedBetBH().getHexToBase64URLMapper().put(hex, url);
                    kwGS.getAcceptedBetBH().getUrl64ToHexMapper().put(url, hex);
                });
            } else {

                F.r("null KeyWriterAcceptedBetByHolderBean");
            }
        } else {
            F.r("MUST BE EQUALS!!!!!!!!!!!");
        }
    }

    /**
     * return a keywriter bean structured by hex address, finding urlb64 url in
     * structure a filesystem set id needed
     *
     * @param transactions transactions for lookup
     * @return
     */
    public static KeyWriterBalancesOverTheLimitBean getKeyWriterBalancesOverTheLimitBeanQueryBean(TransactionBox[] transactions) {
        // Over-the-limit query builder, like the stake undo builder without a type filter. Only
        // the two mappers are filled here; mergeOverTheLimitRightToLeft is the method in this
        // class that puts values into the hex-to-value map.
        KeyWriterBalancesOverTheLimitBean kwBOTL = getEmptyKeyWriterBalancesOverTheLimit();
        if (transactions != null) {
            Arrays.stream(transactions).parallel()
                    .filter((TransactionBox tbox) -> tbox != null && tbox.isValid())
                    .forEach((tbox) -> {
                        if (tbox.from() != null) {
                            String hexAddr = TkmSignUtils.fromB64UrlToHEX(tbox.from());
                            kwBOTL.addTransactionToSet(hexAddr, tbox.from());
                        }
                        if (tbox.to() != null) {
                            String hexAddr = TkmSignUtils.fromB64UrlToHEX(tbox.to());
                            kwBOTL.addTransactionToSet(hexAddr, tbox.to());
                        }
                    });
        }
        return kwBOTL;
    }

    /**
     * return an empty keywriter stake bean
     *
     * @return
     */
    private static KeyWriterStakeBean getEmptyStakeBean() {
        // Empty stake bean used by both stake query builders and the payback stake builder; its
        // hex-to-stake map stays empty until stakes are merged in.
        KeyWriterStakeBean kwSTB = new KeyWriterStakeBean();
        kwSTB.setHexAddressSetToUrl64(new ConcurrentSkipListMap<>());
        kwSTB.setUrl64AddressSetToHex(new ConcurrentSkipListMap<>());
        kwSTB.setHexToStakeBean(new ConcurrentSkipListMap<>());
        return kwSTB;
    }

    /**
     * return a keywriter bean structured by hex address, finding urlb64 url in
     * structure
     *
     * @param transactions transactions for lookup
     * @param stakeAndStakeUndoOnly keep only stake and stake undo transactions
     * @return
     */
    public static KeyWriterStakeBean getKeyWriterStakeQueryBean(TransactionBox[] transactions, boolean stakeAndStakeUndoOnly) {
        // The filter works as in the stake undo builder: with stakeAndStakeUndoOnly true only
        // STAKE and STAKE_UNDO boxes pass, while a valid box of any other type passes only when
        // the flag is false. Receiver and sender are both registered, each skipped when null.
        KeyWriterStakeBean kwSTB = getEmptyStakeBean();
        if (transactions != null) {
            Arrays.stream(transactions).parallel()
                    .filter((TransactionBox tbox) -> tbox != null && tbox.isValid()
                            && !stakeAndStakeUndoOnly | tbox.type().equals(KeyContexts.TransactionType.STAKE) | tbox.type().equals(KeyContexts.TransactionType.STAKE_UNDO))
                    .forEach((TransactionBox tbox) -> {
                        if (tbox.to() != null) {
                            String hexAddr = TkmSignUtils.fromB64UrlToHEX(tbox.to());
                            kwSTB.addTransactionToSet(hexAddr, tbox.to());
                        }
                        if (tbox.from() != null) {
                            String hexAddr = TkmSignUtils.fromB64UrlToHEX(tbox.from());
                            kwSTB.addTransactionToSet(hexAddr, tbox.from());
                        }
                    });
        }
        return kwSTB;
    }

    /**
     * reads all stake beans located in archivepathmap found in status beans
     *
     * @param kwSTB stake request set
     * @param kwSB status bean
     * @return stake beans by hex address
     */
    public static ConcurrentSkipListMap<String, StakeBean> retriveStake(KeyWriterStakeBean kwSTB, KeyWriterStatusBean kwSB) {
        // Reads the stake bucket files and returns the beans for the addresses registered in
        // kwSTB. A bucket absent from the archive path map is only counted as not found. A file
        // that cannot be opened is logged and skipped. The result can therefore hold fewer entries
        // than requested, but it only holds addresses present in a file. The counters feed the
        // summary line only.
        int found = 0;
        int notFound = 0;
        int added = 0;
        ConcurrentSkipListMap<String, StakeBean> result = new ConcurrentSkipListMap<>();
        // Example: if the type's depth were 2, hex keys a37c.. and a3f1.. both land in bucket a3
        // and share one file read.
        ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = getBucketMap(kwSTB, kwSB);

        for (Map.Entry<String, ArrayList<String>> entry : bucketMap.entrySet()) {
            String hexBucket = entry.getKey();
            List<String> hexAddrInBucket = entry.getValue();

            if (kwSB.getArchivePathMap().containsKey(hexBucket)) {//found bucket
                found++;
                //open bucket file
                try {
                    // The path comes straight from the archive path map; the file holds the whole
                    // bucket as JSON keyed by hex address.
                    String bucketStakeJson = FileHelper.readStringFromFile(kwSB.getArchivePathMap().get(hexBucket));

                    ConcurrentSkipListMap<String, StakeBean> listMapStakeBeanFromJson = TkmTextUtils
                            .getListMapStakeBeanFromJson(bucketStakeJson);
                    //filter hex addr in bucket array
                    hexAddrInBucket.retainAll(listMapStakeBeanFromJson.keySet());

                    // After retainAll, only addresses that exist in the file remain, so every put
                    // copies an entry the file holds. retainAll also shortens the list held in
                    // bucketMap, which is local to this call.
                    for (String hexAddr : hexAddrInBucket) {
                        //load found hex adddresses
                        result.put(hexAddr, listMapStakeBeanFromJson.get(hexAddr));
                        added++;
                    }

                } catch (FileNotFoundException ex) {
                    Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                //bucket in memory is not on disk
                notFound++;
            }

        }
        // found and not found count buckets, added counts addresses. Example: 3 buckets with one
        // missing and 5 matched addresses prints found 2, not found 1, added 5.
        System.out.println("found:\t" + found + "\tnot found:\t" + notFound + "\tadded:\t" + added);
        return result;
    }

    /**
     * return a keywriter bean structured by hex address, finding urlb64 url in
     * structure
     *
     * @param transactions transactions for lookup
     * @return
     */
    public static KeyWriterBalancesBean getKeyWriterBalanceQueryBean(TransactionBox[] transactions) {
        // Builds a balance query bean from transactions and gives each address a BalanceBean.
        // Unlike the parallel builders it walks the array by index, so a null slot is logged with
        // its index, and an invalid box is logged with its JSON. Each sender and receiver URL is
        // also offered with the box's sith to TkmTextUtils.chooseBestGeneratorSith. That helper's
        // map is read later with the URL address as key.
        KeyWriterBalancesBean kwBalnceQuery = getEmptyKWBalanceBean();

        // Keyed by URL address, since the lookup below passes
        // getHexToBase64URLMapper().get(hexAddr), the URL, not the hex key. The value of each
        // entry is the sith handed to the new BalanceBean.
        ConcurrentSkipListMap<String, AbstractMap.SimpleEntry<String, String>> bestGeneratorSith = new ConcurrentSkipListMap<>();

        if (transactions != null) {
            for (int i = 0; i < transactions.length; i++) {
                TransactionBox transaction = transactions[i];
                if (transaction != null) {
                    if (transaction.isValid()) {
                        if (transaction.getItb().getFrom() != null) {
                            putTransactionInBalanceQueryBean(kwBalnceQuery, transaction.getItb().getFrom());
                            TkmTextUtils.chooseBestGeneratorSith(bestGeneratorSith, transaction.getItb().getFrom(), transaction.sith());
                        }
                        if (transaction.getItb().getTo() != null) {
                            putTransactionInBalanceQueryBean(kwBalnceQuery, transaction.getItb().getTo());
                            TkmTextUtils.chooseBestGeneratorSith(bestGeneratorSith, transaction.getItb().getTo(), transaction.sith());
                        }
                    } else {
                        Log.log(Level.INFO, "invalid transaction: " + transaction.getTransactionJson());
                    }
                } else {
                    Log.log(Level.WARNING, "null transaction in passed array, index: " + i);
                }
            }
        } else {
            // A null array is logged at SEVERE; the bean returned then has empty mappers and no
            // balances.
            Log.log(Level.SEVERE, "null transaction box array");
        }
        // Runs only after the loop has registered every address, because it iterates the hex keys
        // and reads the sith left after all boxes were offered. Each address gets a new
        // BalanceBean built from that sith, its URL address and two BigInteger.ZERO values, filled
        // on a parallel stream over concurrent maps.
        kwBalnceQuery.getHexToBase64URLMapper().keySet().parallelStream().forEach((String hexAddr) -> {
            kwBalnceQuery.getHexToBalanceList().put(hexAddr, new BalanceBean(
                    bestGeneratorSith.get(kwBalnceQuery.getHexToBase64URLMapper().get(hexAddr)).getValue(),
                    kwBalnceQuery.getHexToBase64URLMapper().get(hexAddr),
                    BigInteger.ZERO,
                    BigInteger.ZERO
            ));
        });
        return kwBalnceQuery;
    }

    /**
     * return a keywriter blocks bean structured by hex address
     *
     * @param blocksIDS id for lookup
     * @return
     */
    public static KeyWriterBlocksBean getKeyWriterQueryBlockBean(String[] blocksIDS) {
        // Block query builder: each id accepted by isValidBlockId is hashed to a hex key in
        // putBlockId. Invalid ids are dropped without a message, and a null array only prints a
        // line and returns the empty bean.
        KeyWriterBlocksBean kwbb = getEmptyBlockBean();
        if (blocksIDS == null) {
            System.out.println("empty block request");
        } else {
            Arrays.stream(blocksIDS).parallel().filter(blockId -> TkmTextUtils.isValidBlockId(blockId))
                    .forEach(blockId -> putBlockId(kwbb, blockId));
        }
        return kwbb;
    }

    /**
     * return a keywriter transaction reference bean
     *
     * @param trbList array of transactionreference bean with key to search
     * filed
     * @return
     */
    public static KeyWriterTransactionReferenceBean getKeyWriterQueryTransactionReferenceBean(TransactionReferenceBean[] trbList) {
        // Reference query builder: null entries are filtered out, and every other bean is stored
        // under the hex form of its sith URL by putTransactionReference. A null array returns the
        // empty bean after printing a line.
        KeyWriterTransactionReferenceBean kwTRB = getEmptyTransactionReferenceBean();
        if (trbList == null) {
            System.out.println("empty block request");
        } else {
            Arrays.stream(trbList).parallel().filter(trb -> trb != null)
                    .forEach(trb -> putTransactionReference(kwTRB, trb));
        }
        return kwTRB;
    }

    /**
     * add a block id into KeyWriterBlocksBean
     *
     * @param kwbb
     * @param blockID
     */
    private static void putBlockId(KeyWriterBlocksBean kwbb, String blockID) {
        // The key is a hex hash of the id string, and the id itself goes on the URL side of the
        // mapper. retriveBlocksBeans(String[]) hashes ids with the same getBlocksIdStringHexHash,
        // so its bucket prefixes line up with these keys.
        String hexHID = TkmTextUtils.getBlocksIdStringHexHash(blockID);
        kwbb.addTransactionToSet(hexHID, blockID);
    }

    /**
     * put the transactionreferencebean in keywriter transaction reference bean
     *
     * @param kwTRB KeyWriterTransactionReferenceBean to put in
     * @param trb TransactionReferenceBean needed to get hex address
     */
    private static void putTransactionReference(KeyWriterTransactionReferenceBean kwTRB, TransactionReferenceBean trb) {
        // The whole reference bean is pushed under the hex form of its sith URL.
        String hexSITH = TkmSignUtils.fromB64UrlToHEX(trb.getSithURL());
        kwTRB.pushTransactionReferenceBean(hexSITH, trb);
    }

    /**
     * stores the block, and a filler bean for every empty slot since the
     * previous block, then writes the blocks beans on disk
     *
     * @param kwGS
     * @param blockHash
     * @param previousBlockHash
     */
    public static void putBlockInMap(KeyWriterGlobalStatus kwGS, TransactionBox blockHash, TransactionBox previousBlockHash) {
        // Adds the new block and, when there is a previous block, one filler BlocksBean per empty
        // slot id between the two. It then writes the blocks buckets and saves the blocks status
        // bean. With no previous block only the new block is stored and no gap is computed.
        if (previousBlockHash == null) {//first block
            BlocksBean bbean = new BlocksBean(blockHash);
            kwGS.getBlocks().pushBlocksBean(bbean);
        } else {
            // bbeanCurrent and bbeanPrevious are used only for their id strings, which
            // ChainManager.getEmptySlotIDS takes to list the slot ids lying between them.
            // realBBean is the bean actually pushed.
            BlocksBean bbeanCurrent = new BlocksBean(blockHash);
            BlocksBean bbeanPrevious = new BlocksBean(previousBlockHash);
            BlocksBean realBBean = new BlocksBean(blockHash);
            kwGS.getBlocks().pushBlocksBean(realBBean);//real bean
            String[] emptySlotIDS = ChainManager.getEmptySlotIDS(bbeanPrevious.getIdString(), bbeanCurrent.getIdString());
            if (emptySlotIDS != null) {
                System.out.println(Arrays.toString(emptySlotIDS));
                // Each filler is built from the current block box plus one empty slot id and
                // pushed from parallel workers. A null result from getEmptySlotIDS means no filler
                // is added.
                Arrays.stream(emptySlotIDS).parallel().forEach(emptySlotId -> {
                    BlocksBean fillerBBean = new BlocksBean(blockHash, emptySlotId);
                    kwGS.getBlocks().pushBlocksBean(fillerBBean);
                });
                System.out.println("lol");
            }
        }
        // The bucket files are written first because updateBlocksBean records each bucket path in
        // the blocks status bean. Saving that bean afterwards stores those paths, so a status bean
        // read back from file later, as retriveBlocksBeans(String[]) does, can find the buckets.
        updateBlocksBean(kwGS);
        KeyWriterStatusUtility.saveStatusBeanToFile(kwGS.getStatusBlocks());
    }

    /**
     * Payback overload: every reward bean's URL address goes through
     * putTransactionInBalanceQueryBean, so an address that cannot be converted is logged and
     * skipped. Only the mappers are filled; unlike the transaction-array overload no BalanceBean
     * is created, so the hex-to-balance map stays empty. Empty and null maps are logged at
     * different levels, and both return the empty bean.
     */
    public static KeyWriterBalancesBean getKeyWriterBalanceQueryBean(ConcurrentSkipListMap<String, TkmRewardBean> blockListPayback) {
        KeyWriterBalancesBean kwBalnceQuery = getEmptyKWBalanceBean();
        if (blockListPayback != null) {
            if (!blockListPayback.isEmpty()) {
                blockListPayback.keySet().parallelStream().forEach(sortingKey -> {
                    TkmRewardBean trb = blockListPayback.get(sortingKey);
                    putTransactionInBalanceQueryBean(kwBalnceQuery, trb.getUrl64Addr());
                });
            } else {
                System.out.println("empty blockListPayback");
                Log.log(Level.WARNING, "empty blockListPayback");
            }
        } else {
            System.out.println("null blockListPayback");
            Log.log(Level.SEVERE, "null blockListPayback");
        }
        return kwBalnceQuery;
    }

    /**
     * Registers one URL address under its hex form. When fromB64UrlToHEX returns null, the address
     * is logged at WARNING and nothing is added, and the calling loops go on with the next
     * address.
     */
    public static void putTransactionInBalanceQueryBean(KeyWriterBalancesBean kwbqb, String urlAddr) {

        String hexAddr = TkmSignUtils.fromB64UrlToHEX(urlAddr);
        if (hexAddr != null) {
            kwbqb.addTransactionToSet(hexAddr, urlAddr);
        } else {
            Log.log(Level.WARNING, "invalid or null address " + urlAddr);
        }
    }

    /**
     * reads all balance beans located in archivepathmap found in status beans
     *
     * @param kwBB balance request set
     * @param kwSB status bean
     * @return balance beans by hex address
     */
    public static ConcurrentSkipListMap<String, BalanceBean> retriveBalances(KeyWriterBalancesBean kwBB, KeyWriterStatusBean kwSB) {
        // Balance counterpart of retriveStake: same bucket grouping, same lookup in the archive
        // path map and same filtering with retainAll, with the JSON parsed into BalanceBean maps.
        // Missing buckets and unreadable files both leave their addresses out of the result.
        int found = 0;
        int notFound = 0;
        int added = 0;
        ConcurrentSkipListMap<String, BalanceBean> result = new ConcurrentSkipListMap<>();
        ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = getBucketMap(kwBB, kwSB);

        for (Map.Entry<String, ArrayList<String>> entry : bucketMap.entrySet()) {
            String hexBucket = entry.getKey();
            List<String> hexAddrInBucket = entry.getValue();

            if (kwSB.getArchivePathMap().containsKey(hexBucket)) {//found bucket
                found++;
                //open bucket file
                try {
                    String bucketBalanceJson = FileHelper.readStringFromFile(kwSB.getArchivePathMap().get(hexBucket));

                    // The parsed map covers the whole bucket; only the requested addresses are
                    // copied out below.
                    ConcurrentSkipListMap<String, BalanceBean> listMapBalanceBeanFromJson = TkmTextUtils
                            .getListMapBalanceBeanFromJson(bucketBalanceJson);
                    //filter hex addr in bucket array
                    hexAddrInBucket.retainAll(listMapBalanceBeanFromJson.keySet());

                    for (String hexAddr : hexAddrInBucket) {
                        //load found hex adddresses
                        result.put(hexAddr, listMapBalanceBeanFromJson.get(hexAddr));
                        added++;
                    }

                } catch (FileNotFoundException ex) {
                    Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                //bucket in memory is not on disk
                notFound++;
            }

        }
        System.out.println("found:\t" + found + "\tnot found:\t" + notFound + "\tadded:\t" + added);
        return result;
    }

    /**
     * reads the accepted bet by holder beans, for the over the limit
     * addresses, located in archivepathmap found in status beans
     *
     * @param kwGS global status
     * @return accepted bet by holder beans by hex address
     */
    public static ConcurrentSkipListMap<String, AcceptedBetByHolderBean> retriveAcceptedBetByHolder(KeyWriterGlobalStatus kwGS) {
        // Addresses come from kwGS's over-the-limit bean, grouped with the over-the-limit status
        // type's depth. The bucket files are looked up in the accepted-bet status bean's archive
        // path map. Only accepted bet entries of the over-the-limit addresses are returned.
        int found = 0;
        int notFound = 0;
        int added = 0;
        KeyWriterStatusBean kwSB = kwGS.getStatusAcceptedBetBH();
        ConcurrentSkipListMap<String, AcceptedBetByHolderBean> result = new ConcurrentSkipListMap<>();
        ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = getBucketMapOverTheLimit(kwGS);

        for (Map.Entry<String, ArrayList<String>> entry : bucketMap.entrySet()) {
            String hexBucket = entry.getKey();
            List<String> hexAddrInBucket = entry.getValue();

            if (kwSB.getArchivePathMap().containsKey(hexBucket)) {//found bucket
                found++;
                //open bucket file
                try {
                    String acceptedBetOverTheLimitJson = FileHelper.readStringFromFile(kwSB.getArchivePathMap().get(hexBucket));

                    ConcurrentSkipListMap<String, AcceptedBetByHolderBean> listMapAcceptedBetOverTheLimitFromJson = TkmTextUtils
                            .getListMapAcceptedBetByHolderFromJson(acceptedBetOverTheLimitJson);
                    //filter hex addr in bucket array
                    hexAddrInBucket.retainAll(listMapAcceptedBetOverTheLimitFromJson.keySet());

                    for (String hexAddr : hexAddrInBucket) {
                        //load found hex adddresses
                        result.put(hexAddr, listMapAcceptedBetOverTheLimitFromJson.get(hexAddr));
                        added++;
                    }

                } catch (FileNotFoundException ex) {
                    Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                //bucket in memory is not on disk
                notFound++;
            }

        }
        System.out.println("found:\t" + found + "\tnot found:\t" + notFound + "\tadded:\t" + added);
        return result;
    }

    /**
     * reads all blocks beans located in archivepathmap found in status beans
     *
     * @param kwGS global status
     * @return blocks beans by hex id
     */
    public static ConcurrentSkipListMap<String, BlocksBean> retriveBlocksBeans(KeyWriterGlobalStatus kwGS) {
        // Loads the blocks beans for every hex key of kwGS's blocks bean through the blocks status
        // bean's archive path map, with the same bucket walk and counters as the other retrieve
        // methods.
        int found = 0;
        int notFound = 0;
        int added = 0;
        KeyWriterStatusBean kwSB = kwGS.getStatusBlocks();
        ConcurrentSkipListMap<String, BlocksBean> result = new ConcurrentSkipListMap<>();
        ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = getBlocksBeansMap(kwGS);

        for (Map.Entry<String, ArrayList<String>> entry : bucketMap.entrySet()) {
            String hexBucket = entry.getKey();
            List<String> hexAddrInBucket = entry.getValue();

            if (kwSB.getArchivePathMap().containsKey(hexBucket)) {//found bucket
                found++;
                //open bucket file
                try {
                    String blocksBeansMapJson = FileHelper.readStringFromFile(kwSB.getArchivePathMap().get(hexBucket));

                    ConcurrentSkipListMap<String, BlocksBean> blocksBeansFromJson = TkmTextUtils
                            .getListMapBlocksBeanFromJson(blocksBeansMapJson);
                    //filter hex addr in bucket array
                    hexAddrInBucket.retainAll(blocksBeansFromJson.keySet());

                    for (String hexAddr : hexAddrInBucket) {
                        //load found hex adddresses
                        result.put(hexAddr, blocksBeansFromJson.get(hexAddr));
                        added++;
                    }

                } catch (FileNotFoundException ex) {
                    Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                //bucket in memory is not on disk
                notFound++;
            }

        }
        System.out.println("found:\t" + found + "\tnot found:\t" + notFound + "\tadded:\t" + added);
        return result;
    }

    public static ConcurrentSkipListMap<String, BlocksBean> retriveBlocksBeans(String[] blocksID) {
        // Reads block beans by id without a global status; the blocks status bean is read from
        // file instead. At epoch 0 and slot 0 it uses the current position and database name. At
        // any other position it uses the previous epoch, slot and database name. Buckets not in
        // that status bean are skipped without being counted.
        ChainStateBean defaultCSB = TkmStateHelper.getDefaultCSB();
        KeyWriterStatusBean kwSB = null;
        System.out.println("com.prinovan.takamakachain.utils.threadSafeUtils.TkmKeyWriter.retriveBlocksBeans()");
        System.out.println("\033[31;1mepoch: " + defaultCSB.getEpoch() + "\t slot: " + defaultCSB.getSlot() + "\033[0m");
        // & on two booleans evaluates both getters and gives the same truth value as &&; the
        // condition holds only when epoch and slot are both zero.
        if ((defaultCSB.getEpoch() == 0) & (defaultCSB.getSlot() == 0)) {
            //slot quindi db 0,0
            kwSB = KeyWriterStatusUtility.readStatusBeanFromFile(
                    defaultCSB.getEpoch(),
                    defaultCSB.getSlot(),
                    defaultCSB.getDatabaseName(),
                    FixedParameters.HexKeyWriter.BLOCKS);
        } else {
            //slot quindi db previous
            kwSB = KeyWriterStatusUtility.readStatusBeanFromFile(
                    defaultCSB.getPreviousEpoch(),
                    defaultCSB.getPreviousSlot(),
                    defaultCSB.getPreviousDatabaseName(),
                    FixedParameters.HexKeyWriter.BLOCKS);
        }
        ConcurrentSkipListMap<String, BlocksBean> result = new ConcurrentSkipListMap<>();
        ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = new ConcurrentSkipListMap<>();
        // A null id array skips grouping, so the loop below does nothing and the result is empty.
        if (blocksID != null) {

            // Ids are hashed on parallel workers. The bucket key is the first BLOCKS-depth
            // characters of the hex hash, and the hashed value, not the raw id, is stored,
            // matching how putBlockId keys blocks.
            Arrays.stream(blocksID).parallel().forEach(id -> {
                String idH = TkmTextUtils.getBlocksIdStringHexHash(id);
                String bucketKey = idH.substring(0, FixedParameters.HexKeyWriter.BLOCKS.getDepth());
                // The map is concurrent, but the check, the put and ArrayList.add form one
                // compound step on a list that is not thread-safe, so they run under a lock on
                // bucketMap. Without it, two workers could each create a list for the same bucket,
                // and the id added to the overwritten list would be lost.
                synchronized (bucketMap) {
                    if (!bucketMap.containsKey(bucketKey)) {
                        bucketMap.put(bucketKey, new ArrayList<>());
                    }
                    bucketMap.get(bucketKey).add(idH);
                }
            });
        }

        for (Map.Entry<String, ArrayList<String>> entry : bucketMap.entrySet()) {
            String hexBucket = entry.getKey();
            List<String> hexAddrInBucket = entry.getValue();
            System.out.println("status");
            System.out.println(kwSB);
            System.out.println("map");
            System.out.println(kwSB.getArchivePathMap());
            System.out.println(kwSB.getArchivePathMap().size());
            // Only buckets listed in the status bean are read; ids in other buckets are simply
            // absent from the result.
            if (kwSB.getArchivePathMap().containsKey(hexBucket)) {//found bucket
                //open bucket file
                try {
                    // As in the other retrieve methods, an unreadable file is logged and its ids
                    // are left out.
                    String blocksBeansMapJson = FileHelper.readStringFromFile(kwSB.getArchivePathMap().get(hexBucket));

                    ConcurrentSkipListMap<String, BlocksBean> blocksBeansFromJson = TkmTextUtils
                            .getListMapBlocksBeanFromJson(blocksBeansMapJson);
                    //filter hex addr in bucket array
                    hexAddrInBucket.retainAll(blocksBeansFromJson.keySet());

                    for (String hexAddr : hexAddrInBucket) {
                        //load found hex adddresses
                        result.put(hexAddr, blocksBeansFromJson.get(hexAddr));
                    }

                } catch (FileNotFoundException ex) {
                    Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

        }
        return result;
    }

    /**
     * Reference lookup by sith. The status bean is chosen exactly as in
     * retriveBlocksBeans(String[]), with the TRANSACTION_REFERENCE type. Each sith is hashed with
     * TkmSignUtils.Hash256ToHex to pick its bucket. If hashing throws, the stack trace is printed
     * and logged, and that sith joins no bucket, so it is absent from the result.
     */
    public static ConcurrentSkipListMap<String, TransactionReferenceBean> retriveTransactionReferenceBeans(String[] sithList) {
        ChainStateBean defaultCSB = TkmStateHelper.getDefaultCSB();
        KeyWriterStatusBean kwSB = null;
        System.out.println("com.prinovan.takamakachain.utils.threadSafeUtils.TkmKeyWriter.retriveTransactionReferenceBeans()");
        System.out.println("\033[31;1mepoch: " + defaultCSB.getEpoch() + "\t slot: " + defaultCSB.getSlot() + "\t blockHash: " + defaultCSB.getBlockHash() + "\033[0m");
        if ((defaultCSB.getEpoch() == 0) & (defaultCSB.getSlot() == 0)) {
            //slot quindi db 0,0
            kwSB = KeyWriterStatusUtility.readStatusBeanFromFile(
                    defaultCSB.getEpoch(),
                    defaultCSB.getSlot(),
                    defaultCSB.getDatabaseName(),
                    FixedParameters.HexKeyWriter.TRANSACTION_REFERENCE);
        } else {
            //slot quindi db previous
            kwSB = KeyWriterStatusUtility.readStatusBeanFromFile(
                    defaultCSB.getPreviousEpoch(),
                    defaultCSB.getPreviousSlot(),
                    defaultCSB.getPreviousDatabaseName(),
                    FixedParameters.HexKeyWriter.TRANSACTION_REFERENCE);
        }
        ConcurrentSkipListMap<String, TransactionReferenceBean> result = new ConcurrentSkipListMap<>();
        ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = new ConcurrentSkipListMap<>();
        // A null list leaves bucketMap empty and the method returns an empty map.
        if (sithList != null) {
            Arrays.stream(sithList).parallel().forEach(id -> {
                try {
                    // The bucket is picked from the SHA3-256 hex of the sith. The list stores the
                    // sith as given, though, so the bucket file is searched by the unhashed value.
                    String idH = TkmSignUtils.Hash256ToHex(id);
                    String bucketKey = idH.substring(0, FixedParameters.HexKeyWriter.TRANSACTION_REFERENCE.getDepth());
                    // Same locked check-then-add as the blocks lookup, so parallel workers cannot
                    // overwrite each other's bucket list.
                    synchronized (bucketMap) {
                        if (!bucketMap.containsKey(bucketKey)) {
                            bucketMap.put(bucketKey, new ArrayList<>());
                        }
                        bucketMap.get(bucketKey).add(id);
                    }
                } catch (HashEncodeException | HashAlgorithmNotFoundException | HashProviderNotFoundException ex) {
                    ex.printStackTrace();
                    Log.logStacktrace(Level.SEVERE, ex);
                }
            });
        }

        for (Map.Entry<String, ArrayList<String>> entry : bucketMap.entrySet()) {
            String hexBucket = entry.getKey();
            List<String> hexAddrInBucket = entry.getValue();
            System.out.println("status");
            System.out.println(kwSB);
            System.out.println("map");
            System.out.println(kwSB.getArchivePathMap());
            System.out.println(kwSB.getArchivePathMap().size());
            // A bucket missing from the status bean is skipped without any count.
            if (kwSB.getArchivePathMap().containsKey(hexBucket)) {//found bucket
                //open bucket file
                try {
                    String transactionReferenceBeanMapJson = FileHelper.readStringFromFile(kwSB.getArchivePathMap().get(hexBucket));

                    ConcurrentSkipListMap<String, TransactionReferenceBean> trbFromJson = TkmTextUtils
                            .getListMapTransactionReferenceBeanFromJson(transactionReferenceBeanMapJson);
                    //filter hex addr in bucket array
                    hexAddrInBucket.retainAll(trbFromJson.keySet());

                    for (String hexAddr : hexAddrInBucket) {
                        //load found hex adddresses
                        result.put(hexAddr, trbFromJson.get(hexAddr));
                    }

                } catch (FileNotFoundException ex) {
                    Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

        }
        return result;
    }

    /**
     * reads all over the limit entries located in archivepathmap found in
     * status beans
     *
     * @param kwGS global status
     * @return over the limit entries by hex address
     */
    public static ConcurrentSkipListMap<String, String> retriveBalancesOverTheLimit(KeyWriterGlobalStatus kwGS) {
        // Over-the-limit counterpart of retriveBalances: keys come from kwGS's over-the-limit bean
        // and files from its status bean. The file values are plain strings, copied into the
        // result under their hex keys.
        int found = 0;
        int notFound = 0;
        int added = 0;
        KeyWriterStatusBean kwSB = kwGS.getStatusOverTheLimit();
        ConcurrentSkipListMap<String, String> result = new ConcurrentSkipListMap<>();
        ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = getBucketMapOverTheLimit(kwGS);

        for (Map.Entry<String, ArrayList<String>> entry : bucketMap.entrySet()) {
            String hexBucket = entry.getKey();
            List<String> hexAddrInBucket = entry.getValue();

            if (kwSB.getArchivePathMap().containsKey(hexBucket)) {//found bucket
                found++;
                //open bucket file
                try {
                    String bucketOverTheLimitJson = FileHelper.readStringFromFile(kwSB.getArchivePathMap().get(hexBucket));

                    // The bucket JSON parses into a string-to-string map keyed by hex address.
                    ConcurrentSkipListMap<String, String> listMapOverTheLimitFromJson = TkmTextUtils
                            .getListMapOverTheLimitFromJson(bucketOverTheLimitJson);
                    //filter hex addr in bucket array
                    hexAddrInBucket.retainAll(listMapOverTheLimitFromJson.keySet());

                    for (String hexAddr : hexAddrInBucket) {
                        //load found hex adddresses
                        result.put(hexAddr, listMapOverTheLimitFromJson.get(hexAddr));
                        added++;
                    }

                } catch (FileNotFoundException ex) {
                    Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                //bucket in memory is not on disk
                notFound++;
            }

        }
        System.out.println("found:\t" + found + "\tnot found:\t" + notFound + "\tadded:\t" + added);
        return result;
    }

    /**
     * copies the balances of right into left
     *
     * @param left
     * @param right
     */
    public static void mergeBalancesRightToLeft(
            KeyWriterBalancesBean left,
            KeyWriterBalancesBean right) {
        // Right wins: for each URL in right, its hex form is computed and left's entry for that
        // hex is replaced by right's bean. When left had no bean for that URL, the mapping is
        // registered first, so the address also joins left's mappers and later bucket grouping.
        // Example: right holds URL u with hex h and left lacks u, so left gains h↔u and h→right's
        // bean.
        right.getUrl64ToHexMapper().keySet().parallelStream().forEach((rightURL) -> {
            BalanceBean leftBB = left.getBalanceBeanByURL64(rightURL);
            String hexAddr = TkmSignUtils.fromB64UrlToHEX(rightURL);
            if (leftBB == null) {
                left.addTransactionToSet(hexAddr, rightURL);
                left.getHexToBalanceList().put(hexAddr, right.getBalanceBeanByHex(hexAddr));
            } else {
                left.getHexToBalanceList().put(hexAddr, right.getBalanceBeanByHex(hexAddr));
            }
        });
    }

    /**
     * copies the balances of right into left
     *
     * @param left
     * @param right
     */
    public static void mergeBalancesRightToLeft(
            KeyWriterBalancesBean left,
            ConcurrentSkipListMap<String, BalanceBean> right) {
        // Map overload: the address for a new mapping comes from the bean's getAddress, since the
        // map gives only hex keys. Existing entries are replaced, so right's bean wins for every
        // key it holds.
        right.keySet().parallelStream().forEach((String hexAddr) -> {
            BalanceBean rightBalanceBean = right.get(hexAddr);
            BalanceBean leftBalanceBean = left.getBalanceBeanByHex(hexAddr);
            if (leftBalanceBean == null) {
                left.addTransactionToSet(hexAddr, rightBalanceBean.getAddress());
            }
            left.getHexToBalanceList().put(hexAddr, rightBalanceBean);
        });
    }

    /**
     * copies the accepted bet by holder beans of right into left
     *
     * @param left
     * @param right
     */
    public static void mergeAcceptedBetBHRightToLeft(
            KeyWriterAcceptedBetByHolderBean left,
            ConcurrentSkipListMap<String, AcceptedBetByHolderBean> right) {
        // Same replace rule for accepted bets; the holder's URL address comes from
        // getHolderAddressURL64.
        right.keySet().parallelStream().forEach((String hexAddr) -> {
            AcceptedBetByHolderBean rightAcceptedBetByHolderBean = right.get(hexAddr);
            AcceptedBetByHolderBean leftAcceptedBetByHolderBean = left.getAcceptedBetByHolderByHex(hexAddr);
            if (leftAcceptedBetByHolderBean == null) {
                left.addTransactionToSet(hexAddr, rightAcceptedBetByHolderBean.getHolderAddressURL64());
            }
            left.getHexToAcceptedBetByHolderList().put(hexAddr, rightAcceptedBetByHolderBean);
        });
    }

    public static void mergeBlocksBeansRightToLeft(
            KeyWriterBlocksBean left,
            ConcurrentSkipListMap<String, BlocksBean> right) {
        // A new block is registered with its id string on the URL side of the mapper. The bean
        // then goes into the map returned by getHexToBlocksList.
        right.keySet().parallelStream().forEach((String hexAddr) -> {
            BlocksBean rightBlockBean = right.get(hexAddr);
            BlocksBean leftBlockBean = left.getBlocksBeanByHex(hexAddr);
            if (leftBlockBean == null) {
                left.addTransactionToSet(hexAddr, rightBlockBean.getIdString());
            }
            left.getHexToBlocksList().put(hexAddr, rightBlockBean);
        });
    }

    public static void mergeTransactionReferenceBeanRightToLeft(
            KeyWriterTransactionReferenceBean left,
            ConcurrentSkipListMap<String, TransactionReferenceBean> right) {
        // For references, a new hex key is registered on both sides of the mapper, and the bean
        // then replaces any left entry.
        right.keySet().parallelStream().forEach((String hexAddr) -> {
            TransactionReferenceBean rightBean = right.get(hexAddr);
            TransactionReferenceBean leftBean = left.getTransactionReferenceBeansByHex(hexAddr);
            if (leftBean == null) {
                left.addTransactionToSet(hexAddr, hexAddr);
            }
            left.getHexToTransactionReferenceList().put(hexAddr, rightBean);
        });
    }

    public static void mergeStakeUndoRightToLeft(
            KeyWriterStakeUndoBean left,
            ConcurrentSkipListMap<String, StakeUndoBean> right) {
        // Stake undo merge with the same replace rule; the URL address for a new entry is read
        // from the undo bean's getAddress.
        right.keySet().parallelStream().forEach((String hexAddr) -> {
            StakeUndoBean rightStakeUndo = right.get(hexAddr);
            StakeUndoBean leftStakeUndo = left.getStakeUndoBeanByHex(hexAddr);
            if (leftStakeUndo == null) {
                left.addTransactionToSet(hexAddr, rightStakeUndo.getAddress());
            }
            left.getHexToStakeUndoList().put(hexAddr, rightStakeUndo);
        });
    }

    /**
     * copies the over the limit entries of right into left
     *
     * @param left
     * @param right
     */
    public static void mergeOverTheLimitRightToLeft(
            KeyWriterBalancesOverTheLimitBean left,
            ConcurrentSkipListMap<String, String> right) {
        // Over-the-limit values are strings. When left lacks the hex key, right's string is
        // registered as the URL side of the mapping, and the hex-to-value map then gets the same
        // string.
        right.keySet().parallelStream().forEach((String hexAddr) -> {
            String rightOverTheLimit = right.get(hexAddr);
            String leftOverTheLimit = left.getBalanceOverTheLimitBeanByHex(hexAddr);
            if (leftOverTheLimit == null) {
                left.addTransactionToSet(hexAddr, rightOverTheLimit);
            }
            left.getHexToBalanceOverTheLimitList().put(hexAddr, rightOverTheLimit);
        });
    }

    /**
     * adds the stake beans of right missing in left, merges the differing ones
     *
     * @param left
     * @param right
     */
    public static void mergeStakeRightToLeft(
            KeyWriterStakeBean left,
            ConcurrentSkipListMap<String, StakeBean> right) {
        // Unlike the other merges, existing left stakes are not replaced. A missing stake is added
        // with the sender address from getFromAddress. A present one is changed in place by
        // TkmStakeBeanHelper.mergeStakeBeanRightToLeft only when compareStakeBean reports a
        // difference, so the object held by left stays the same.
        right.keySet().parallelStream().forEach((String hexAddr) -> {
            StakeBean rightSTB = right.get(hexAddr);
            StakeBean leftSTB = left.getStakeBeanByHex(hexAddr);
            if (leftSTB == null) {
                left.addTransactionToSet(hexAddr, rightSTB.getFromAddress());
                left.getHexToStakeList().put(hexAddr, rightSTB);
            } else {
                if (!TkmStakeBeanHelper.compareStakeBean(leftSTB, rightSTB)) {
                    TkmStakeBeanHelper.mergeStakeBeanRightToLeft(leftSTB, rightSTB);
                }
            }
        });
    }

    /**
     * Fills kwGS's stake bean from retrieved stakes, but only where it has none; an address
     * already present keeps its in-memory stake and only F.g is called. Runs on a parallel stream
     * over concurrent maps. callBetsEvaluationOnModifiedBalances calls it right after
     * retriveStake.
     */
    public static void overwriteStakeLeftToRight(
            KeyWriterGlobalStatus orig,
            ConcurrentSkipListMap<String, StakeBean> retriveStake) {
        retriveStake.keySet().parallelStream().forEach((String hexAddr) -> {
            StakeBean rightSTB = retriveStake.get(hexAddr);
            KeyWriterStakeBean left = orig.getStake();
            StakeBean leftSTB = orig.getStake().getStakeBeanByHex(hexAddr);
            if (leftSTB == null) {
                left.addTransactionToSet(hexAddr, rightSTB.getFromAddress());
                left.getHexToStakeList().put(hexAddr, rightSTB);
            } else {
                F.g("do nothing left is more recente than right");
            }
        });
    }

    /**
     * writes accepted bet by holder beans found in kwGS on disk
     *
     * @param kwGS global status
     */
    public static void updateAcceptedBetByHolder(KeyWriterGlobalStatus kwGS) {
        // Writes kwGS's accepted bets by holder to their bucket files. For a bucket already in the
        // status bean, the file is read and each address is compared with memory. An equal bean is
        // left as is, a different one has only its covered bets overwritten, and an address not in
        // the file is added. The bucket is rewritten only when something changed. A bucket not yet
        // listed is built from memory alone.
        int buckets = 0;
        int foundBuckets = 0;
        int newBuckets = 0;
        int addressFoundOnDisk = 0;
        int equalsBalances = 0;
        int alteredBalances = 0;
        int addedBalances = 0;
        int modWrite = 0;
        // The null checks run outermost first; each failing level logs at SEVERE and writes
        // nothing. The summary is printed whenever kwGS is non-null, even if a nested check
        // failed.
        if (kwGS != null) {
            KeyWriterAcceptedBetByHolderBean acceptedBetBHVolatile = kwGS.getAcceptedBetBH();
            KeyWriterStatusBean statusAcceptedBetBH = kwGS.getStatusAcceptedBetBH();
            if (acceptedBetBHVolatile != null) {
                if (statusAcceptedBetBH != null) {
                    // Buckets come from the hex-to-URL mapper of the accepted bet bean, so an
                    // address that callBetsEvaluationOnModifiedBalances added only to the mappers
                    // is still visited here.
                    ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = getBucketMapAcceptedBetByHolder(kwGS);
                    for (Map.Entry<String, ArrayList<String>> entry : bucketMap.entrySet()) {
                        buckets++;
                        String hexBucket = entry.getKey();
                        List<String> hexAddrInBucket = entry.getValue();
                        if (statusAcceptedBetBH.getArchivePathMap().containsKey(hexBucket)) {//found bucket
                            try {
                                foundBuckets++;
                                boolean modifiedBucket = false;
                                String bucketAcceptedBetByHolderJson = FileHelper.readStringFromFile(statusAcceptedBetBH.getArchivePathMap().get(hexBucket));
                                ConcurrentSkipListMap<String, AcceptedBetByHolderBean> acceptedBetByHolderListOnDisk
                                        = TkmTextUtils.getListMapAcceptedBetByHolderFromJson(bucketAcceptedBetByHolderJson);
                                for (String hexAddrVolatile : hexAddrInBucket) {
                                    if (acceptedBetByHolderListOnDisk.containsKey(hexAddrVolatile)) {
                                        addressFoundOnDisk++;

                                        // equals compares the disk bean with the in-memory one;
                                        // when memory holds no bean the argument is null, which by
                                        // the equals contract counts as a change.
                                        if (acceptedBetByHolderListOnDisk.get(hexAddrVolatile).equals(
                                                acceptedBetBHVolatile.getAcceptedBetByHolderByHex(hexAddrVolatile))) {
                                            equalsBalances++;
                                        } else {

                                            alteredBalances++;
                                            modifiedBucket = true;
                                            AcceptedBetByHolderBean oldAccepted = acceptedBetByHolderListOnDisk.get(hexAddrVolatile);
                                            AcceptedBetByHolderBean newAccepted = acceptedBetBHVolatile.getAcceptedBetByHolderByHex(hexAddrVolatile);
                                            // A missing in-memory bean is replaced by a fresh one
                                            // from TkmStakeBeanHelper built from the address's
                                            // URL, and its covered bets are what get copied.
                                            if (newAccepted == null) {
                                                //reset
                                                newAccepted = TkmStakeBeanHelper.getNewAcceptedBetByHolderBean(acceptedBetBHVolatile.getHexToBase64URLMapper().get(hexAddrVolatile));
                                            }
                                            // Only the covered bets are copied onto the disk bean;
                                            // every other field of that bean keeps its stored
                                            // value.
                                            oldAccepted.setCoveredBets(newAccepted.getCoveredBets());
                                        }
                                    } else {
                                        addedBalances++;
                                        AcceptedBetByHolderBean acceptedBetByHolderByHex = acceptedBetBHVolatile.getAcceptedBetByHolderByHex(hexAddrVolatile);
                                        // Same fallback to a fresh bean for an address new to this
                                        // bucket.
                                        if (acceptedBetByHolderByHex == null) {
                                            acceptedBetByHolderByHex = TkmStakeBeanHelper.getNewAcceptedBetByHolderBean(acceptedBetBHVolatile.getHexToBase64URLMapper().get(hexAddrVolatile));
                                        }
                                        acceptedBetByHolderListOnDisk.put(hexAddrVolatile, acceptedBetByHolderByHex);
                                        modifiedBucket = true;
                                    }
                                }
                                // An unchanged bucket is not rewritten: when every address matched
                                // the file, no write happens for that bucket.
                                if (modifiedBucket) {
                                    modWrite++;
                                    Path bucketPath = KeyWriterStatusUtility.getBucketPath(statusAcceptedBetBH, hexBucket);
                                    // The bucket map goes through cleanBucketAcceptedBet before
                                    // serialising, and the returned map is what gets written.
                                    acceptedBetByHolderListOnDisk = TkmStakeBeanHelper.cleanBucketAcceptedBet(acceptedBetByHolderListOnDisk);
                                    String bucketJson = TkmTextUtils.toJsonAcceptedBetByHolderMap(acceptedBetByHolderListOnDisk);
                                    try {
                                        //make sure dir exists
                                        if (!FileHelper.directoryExists(KeyWriterStatusUtility.getBucketDirectory(statusAcceptedBetBH))) {
                                            FileHelper.createDir(KeyWriterStatusUtility.getBucketDirectory(statusAcceptedBetBH));
                                        }
                                        FileHelper.writeStringToFile(KeyWriterStatusUtility.getBucketDirectory(statusAcceptedBetBH), hexBucket, bucketJson, true);
                                        // The path is recorded only after writeStringToFile
                                        // returns; if it throws IOException, the map is not
                                        // updated and the failure is only logged.
                                        statusAcceptedBetBH.getArchivePathMap().put(hexBucket, bucketPath);
                                    } catch (IOException ex) {
                                        Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }
                            } catch (FileNotFoundException ex) {
                                Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        } else {//NEW BUCKET
                            // New bucket: contents come only from memory, and addresses without a
                            // bean are skipped. The file is written inside the address loop, so it
                            // is rewritten once per address with the entries collected so far, and
                            // the last write holds the whole bucket. Example: three addresses mean
                            // three writes, the final one with up to three entries.
                            Path bucketPath = KeyWriterStatusUtility.getBucketPath(statusAcceptedBetBH, hexBucket);
                            ConcurrentSkipListMap<String, AcceptedBetByHolderBean> bucketContent = new ConcurrentSkipListMap<>();
                            for (String hexAddr : hexAddrInBucket) {
                                AcceptedBetByHolderBean acceptedBetByHolderBean = acceptedBetBHVolatile.getAcceptedBetByHolderByHex(hexAddr);
                                if (acceptedBetByHolderBean != null) {
                                    bucketContent.put(hexAddr, acceptedBetByHolderBean);
                                }
                                bucketContent = TkmStakeBeanHelper.cleanBucketAcceptedBet(bucketContent);
                                String bucketJson = TkmTextUtils.toJsonAcceptedBetByHolderMap(bucketContent);
                                try {
                                    //make sure dir exists
                                    if (!FileHelper.directoryExists(KeyWriterStatusUtility.getBucketDirectory(statusAcceptedBetBH))) {
                                        FileHelper.createDir(KeyWriterStatusUtility.getBucketDirectory(statusAcceptedBetBH));
                                    }
                                    FileHelper.writeStringToFile(KeyWriterStatusUtility.getBucketDirectory(statusAcceptedBetBH), hexBucket, bucketJson, true);
                                    statusAcceptedBetBH.getArchivePathMap().put(hexBucket, bucketPath);
                                } catch (IOException ex) {
                                    Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                            newBuckets++;
                        }
                    }
                } else {
                    Log.log(Level.SEVERE, "null keywriter status bean");
                }
            } else {
                Log.log(Level.SEVERE, "null bb list");
            }
            System.out.println("buckets total:\t" + buckets
                    + "\tfound\t" + foundBuckets
                    + "\tnew\t" + newBuckets
                    + "\tfound on disk\t" + addressFoundOnDisk
                    + "\tequals to disk\t" + equalsBalances
                    + "\taltered balances\t" + alteredBalances
                    + "\tadded balances\t" + addedBalances
                    + "\tmod written\t" + modWrite
            );
        } else {
            // With a null kwGS nothing is written and no summary is printed.
            Log.log(Level.SEVERE, "null kwgs list");

        }
    }

    /**
     * writes balances beans found in kwbb on disk
     *
     * @param kwBB balances to write
     * @param kwSB status bean
     */
    public static void updateBalances(KeyWriterBalancesBean kwBB, KeyWriterStatusBean kwSB) {
        // Writes balance beans into bucket files with the same read-compare-write scheme as
        // updateAcceptedBetByHolder. For an address already on disk whose bean differs, five
        // values are copied from memory: green and red balance, penalty slots, and green and red
        // penalty. Every other field keeps its disk value. A new address stores the in-memory bean
        // as a whole.
        int buckets = 0;
        int foundBuckets = 0;
        int newBuckets = 0;
        int addressFoundOnDisk = 0;
        int equalsBalances = 0;
        int alteredBalances = 0;
        int addedBalances = 0;
        int modWrite = 0;
        if (kwBB != null) {
            if (kwSB != null) {
                // Bucket keys use kwSB's type depth; a status bean of another type would group
                // addresses by prefixes of another length than the existing file names.
                ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = getBucketMap(kwBB, kwSB);
                for (Map.Entry<String, ArrayList<String>> entry : bucketMap.entrySet()) {
                    buckets++;
                    String hexBucket = entry.getKey();
                    List<String> hexAddrInBucket = entry.getValue();
                    if (kwSB.getArchivePathMap().containsKey(hexBucket)) {//found bucket
                        try {
                            foundBuckets++;
                            boolean modifiedBucket = false;
                            String bucketBalanceJson = FileHelper.readStringFromFile(kwSB.getArchivePathMap().get(hexBucket));
                            ConcurrentSkipListMap<String, BalanceBean> balancesOnDisk = TkmTextUtils.getListMapBalanceBeanFromJson(bucketBalanceJson);
                            for (String hexAddrVolatile : hexAddrInBucket) {
                                if (balancesOnDisk.containsKey(hexAddrVolatile)) {
                                    addressFoundOnDisk++;

                                    // An equal BalanceBean means no change for that address; only
                                    // differing or new addresses make the bucket be rewritten.
                                    if (balancesOnDisk.get(hexAddrVolatile).equals(kwBB.getBalanceBeanByHex(hexAddrVolatile))) {
                                        equalsBalances++;
                                    } else {
                                        alteredBalances++;
                                        modifiedBucket = true;
                                        BalanceBean oldBalance = balancesOnDisk.get(hexAddrVolatile);
                                        BalanceBean newBalance = kwBB.getBalanceBeanByHex(hexAddrVolatile);

                                        balancesOnDisk.get(hexAddrVolatile).setGreenBalance(newBalance.getGreenBalance());
                                        balancesOnDisk.get(hexAddrVolatile).setRedBalance(newBalance.getRedBalance());
                                        balancesOnDisk.get(hexAddrVolatile).setPenaltySlots(newBalance.getPenaltySlots());
                                        balancesOnDisk.get(hexAddrVolatile).setGreenPenalty(newBalance.getGreenPenalty());
                                        balancesOnDisk.get(hexAddrVolatile).setRedPenalty(newBalance.getRedPenalty());

                                    }
                                } else {//new address
                                    addedBalances++;
                                    // An address missing from the file is stored with its whole
                                    // in-memory bean.
                                    balancesOnDisk.put(hexAddrVolatile, kwBB.getBalanceBeanByHex(hexAddrVolatile));
                                    modifiedBucket = true;
                                }
                            }
                            if (modifiedBucket) {
                                modWrite++;
                                Path bucketPath = KeyWriterStatusUtility.getBucketPath(kwSB, hexBucket);
                                // The whole bucket map is serialised, untouched entries included.
                                String bucketJson = TkmTextUtils.toJsonBB(balancesOnDisk);
                                try {
                                    //make sure dir exists
                                    if (!FileHelper.directoryExists(KeyWriterStatusUtility.getBucketDirectory(kwSB))) {
                                        FileHelper.createDir(KeyWriterStatusUtility.getBucketDirectory(kwSB));
                                    }
                                    FileHelper.writeStringToFile(KeyWriterStatusUtility.getBucketDirectory(kwSB), hexBucket, bucketJson, true);
                                    kwSB.getArchivePathMap().put(hexBucket, bucketPath);
                                } catch (IOException ex) {
                                    Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        } catch (FileNotFoundException ex) {
                            Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } else {//NEW BUCKET
                        // New bucket: as in updateAcceptedBetByHolder, the file is rewritten after
                        // each address with the entries so far, skipping addresses without a bean.
                        Path bucketPath = KeyWriterStatusUtility.getBucketPath(kwSB, hexBucket);
                        ConcurrentSkipListMap<String, BalanceBean> bucketContent = new ConcurrentSkipListMap<>();
                        for (String hexAddr : hexAddrInBucket) {
                            BalanceBean balanceBean = kwBB.getBalanceBeanByHex(hexAddr);
                            if (balanceBean != null) {
                                bucketContent.put(hexAddr, balanceBean);
                            }
                            String bucketJson = TkmTextUtils.toJsonBB(bucketContent);
                            try {
                                //make sure dir exists
                                if (!FileHelper.directoryExists(KeyWriterStatusUtility.getBucketDirectory(kwSB))) {
                                    FileHelper.createDir(KeyWriterStatusUtility.getBucketDirectory(kwSB));
                                }
                                FileHelper.writeStringToFile(KeyWriterStatusUtility.getBucketDirectory(kwSB), hexBucket, bucketJson, true);
                                kwSB.getArchivePathMap().put(hexBucket, bucketPath);
                            } catch (IOException ex) {
                                Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                        newBuckets++;
                    }
                }
            } else {
                Log.log(Level.SEVERE, "null keywriter status bean");
            }
        } else {
            Log.log(Level.SEVERE, "null bb list");
        }
        // The summary is printed even after a null argument, with every counter still at zero.
        System.out.println("buckets total:\t" + buckets
                + "\tfound\t" + foundBuckets
                + "\tnew\t" + newBuckets
                + "\tfound on disk\t" + addressFoundOnDisk
                + "\tequals to disk\t" + equalsBalances
                + "\taltered balances\t" + alteredBalances
                + "\tadded balances\t" + addedBalances
                + "\tmod written\t" + modWrite
        );
    }

    /**
     * writes over the limit entries found in kwGS on disk
     *
     * @param kwGS global status
     */
    public static void updateOverTheLimit(KeyWriterGlobalStatus kwGS) {
        // Writes over-the-limit entries. In a found bucket, an address is removed when memory has
        // no value for it and left as is when it has one. An address missing from the file is
        // added only when memory has a value. A new bucket is built from the in-memory values,
        // written after each address as in the other update methods.
        int buckets = 0;
        int foundBuckets = 0;
        int newBuckets = 0;
        int addressFoundOnDisk = 0;
        int equalsBalances = 0;
        int alteredBalances = 0;
        int addedBalances = 0;
        int modWrite = 0;
        KeyWriterBalancesOverTheLimitBean overTheLimit = kwGS.getOverTheLimit();
        KeyWriterStatusBean statusOverTheLimit = kwGS.getStatusOverTheLimit();
        if (overTheLimit != null) {
            if (statusOverTheLimit != null) {
                ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = getBucketMapOverTheLimit(kwGS);
                for (Map.Entry<String, ArrayList<String>> entry : bucketMap.entrySet()) {
                    buckets++;
                    String hexBucket = entry.getKey();
                    List<String> hexAddrInBucket = entry.getValue();
                    if (statusOverTheLimit.getArchivePathMap().containsKey(hexBucket)) {//found bucket
                        try {
                            foundBuckets++;
                            boolean modifiedBucket = false;
                            String bucketOverTheLimitJson = FileHelper.readStringFromFile(statusOverTheLimit.getArchivePathMap().get(hexBucket));
                            ConcurrentSkipListMap<String, String> overTheLimitOnDisk
                                    = TkmTextUtils.getListMapOverTheLimitFromJson(bucketOverTheLimitJson);
                            for (String hexAddrVolatile : hexAddrInBucket) {
                                if (overTheLimitOnDisk.containsKey(hexAddrVolatile)) {
                                    addressFoundOnDisk++;
                                    // Example: hex h is in the file and in the mapper but has no
                                    // value in memory, so it is removed and the bucket rewritten.
                                    // With a value it is only counted as found, and nothing is
                                    // written for it.
                                    String newOverTheLimit = overTheLimit.getBalanceOverTheLimitBeanByHex(hexAddrVolatile);
                                    if (newOverTheLimit == null) {
                                        alteredBalances++;
                                        overTheLimitOnDisk.remove(hexAddrVolatile);
                                        modifiedBucket = true;
                                    }
                                } else if (overTheLimit.getBalanceOverTheLimitBeanByHex(hexAddrVolatile) != null) {//new address
                                    addedBalances++;
                                    // For an added address, the stored value is the URL from the
                                    // hex-to-URL mapper.
                                    overTheLimitOnDisk.put(hexAddrVolatile, overTheLimit.getHexToBase64URLMapper().get(hexAddrVolatile));
                                    modifiedBucket = true;
                                }
                            }
                            if (modifiedBucket) {
                                modWrite++;
                                Path bucketPath = KeyWriterStatusUtility.getBucketPath(statusOverTheLimit, hexBucket);
                                String bucketJson = TkmTextUtils.toJsonOverTheLimit(overTheLimitOnDisk);
                                try {
                                    //make sure dir exists
                                    if (!FileHelper.directoryExists(KeyWriterStatusUtility.getBucketDirectory(statusOverTheLimit))) {
                                        FileHelper.createDir(KeyWriterStatusUtility.getBucketDirectory(statusOverTheLimit));
                                    }
                                    FileHelper.writeStringToFile(KeyWriterStatusUtility.getBucketDirectory(statusOverTheLimit), hexBucket, bucketJson, true);
                                    statusOverTheLimit.getArchivePathMap().put(hexBucket, bucketPath);
                                } catch (IOException ex) {
                                    Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        } catch (FileNotFoundException ex) {
                            Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } else {//NEW BUCKET
                        Path bucketPath = KeyWriterStatusUtility.getBucketPath(statusOverTheLimit, hexBucket);
                        ConcurrentSkipListMap<String, String> bucketContent = new ConcurrentSkipListMap<>();
                        for (String hexAddr : hexAddrInBucket) {
                            String overTheLimitBean = overTheLimit.getBalanceOverTheLimitBeanByHex(hexAddr);
                            // In a new bucket, only addresses with a value in memory are written,
                            // and the value stored is that value.
                            if (overTheLimitBean != null) {
                                bucketContent.put(hexAddr, overTheLimitBean);
                            }
                            String bucketJson = TkmTextUtils.toJsonOverTheLimit(bucketContent);
                            try {
                                //make sure dir exists
                                if (!FileHelper.directoryExists(KeyWriterStatusUtility.getBucketDirectory(statusOverTheLimit))) {
                                    FileHelper.createDir(KeyWriterStatusUtility.getBucketDirectory(statusOverTheLimit));
                                }
                                FileHelper.writeStringToFile(KeyWriterStatusUtility.getBucketDirectory(statusOverTheLimit), hexBucket, bucketJson, true);
                                statusOverTheLimit.getArchivePathMap().put(hexBucket, bucketPath);
                            } catch (IOException ex) {
                                Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                        newBuckets++;
                    }
                }
            } else {
                Log.log(Level.SEVERE, "null keywriter status bean");
            }
        } else {
            Log.log(Level.SEVERE, "null bb list");
        }
        System.out.println("buckets total:\t" + buckets
                + "\tfound\t" + foundBuckets
                + "\tnew\t" + newBuckets
                + "\tfound on disk\t" + addressFoundOnDisk
                + "\tequals to disk\t" + equalsBalances
                + "\taltered balances\t" + alteredBalances
                + "\tadded balances\t" + addedBalances
                + "\tmod written\t" + modWrite
        );
    }

    /**
     * Groups the hex keys of kwGS's blocks bean by a prefix of the blocks status type's depth, the
     * same grouping as getBlocksBeansMap; updateBlocksBean uses this one.
     */
    private static ConcurrentSkipListMap<String, ArrayList<String>> getBlocksMap(KeyWriterGlobalStatus kwGS) {
        //build bucketmap
        ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = new ConcurrentSkipListMap<>();
        int newBuckets = 0;
        int addedHex = 0;
        KeyWriterBlocksBean blocksBeans = kwGS.getBlocks();
        KeyWriterStatusBean statusBlocks = kwGS.getStatusBlocks();
        for (String hexAddr : blocksBeans.getHexToBase64URLMapper().keySet()) {
            String bucketKey = hexAddr.substring(0, statusBlocks.getTypeOfTransactions().getDepth());
            //create new bucket is not present
            if (!bucketMap.containsKey(bucketKey)) {
                bucketMap.put(bucketKey, new ArrayList<>());
                newBuckets++;
            }
            //add hex address to bucket
            bucketMap.get(bucketKey).add(hexAddr);
            addedHex++;
        }
        System.out.println("new bukets " + newBuckets + " added hex addresses " + addedHex);
        Log.log(Level.INFO, "new bukets " + newBuckets + " added hex addresses " + addedHex);
        return bucketMap;
    }

    /**
     * writes blocks beans found in kwGS on disk
     *
     * @param kwGS global status
     */
    public static void updateBlocksBean(KeyWriterGlobalStatus kwGS) {
        // Writes kwGS's blocks beans. Unlike balances there is no equality test: every address
        // already in a bucket file is overwritten with its in-memory bean, or removed when memory
        // has none. Each found bucket holding a key of the blocks bean is therefore rewritten. New
        // buckets are written from memory as elsewhere. putBlockInMap calls this and then saves
        // the status bean.
        int buckets = 0;
        int foundBuckets = 0;
        int newBuckets = 0;
        int addressFoundOnDisk = 0;
        int equalsBalances = 0;
        int alteredBalances = 0;
        int addedBalances = 0;
        int modWrite = 0;
        KeyWriterBlocksBean blocksBeans = kwGS.getBlocks();
        KeyWriterStatusBean status = kwGS.getStatusBlocks();
        if (blocksBeans != null) {
            if (status != null) {
                ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = getBlocksMap(kwGS);
                for (Map.Entry<String, ArrayList<String>> entry : bucketMap.entrySet()) {
                    buckets++;
                    String hexBucket = entry.getKey();
                    List<String> hexAddrInBucket = entry.getValue();
                    if (status.getArchivePathMap().containsKey(hexBucket)) {//found bucket
                        try {
                            foundBuckets++;
                            boolean modifiedBucket = false;
                            String bucketBlocksJson = FileHelper.readStringFromFile(status.getArchivePathMap().get(hexBucket));
                            ConcurrentSkipListMap<String, BlocksBean> blocksBeansOnDisk
                                    = TkmTextUtils.getListMapBlocksBeanFromJson(bucketBlocksJson);
                            for (String hexAddrVolatile : hexAddrInBucket) {
                                // Both branches set modifiedBucket, so a found bucket containing
                                // any of these keys is always written back.
                                if (blocksBeansOnDisk.containsKey(hexAddrVolatile)) {
                                    addressFoundOnDisk++;
                                    BlocksBean newBlocksBean = blocksBeans.getBlocksBeanByHex(hexAddrVolatile);
                                    if (newBlocksBean == null) {
                                        System.out.println("REMOVE!!!! BUG!!!!");
                                        alteredBalances++;
                                        blocksBeansOnDisk.remove(hexAddrVolatile);
                                        modifiedBucket = true;
                                    } else {
                                        System.out.println("UPDATE CHECK!!!!");
                                        alteredBalances++;
                                        blocksBeansOnDisk.put(hexAddrVolatile, newBlocksBean);
                                        modifiedBucket = true;
                                    }
                                } else {//new address
                                    addedBalances++;
                                    // An address new to the file is stored with its in-memory
                                    // bean.
                                    blocksBeansOnDisk.put(hexAddrVolatile, blocksBeans.getBlocksBeanByHex(hexAddrVolatile));
                                    modifiedBucket = true;
                                }
                            }
                            if (modifiedBucket) {
                                modWrite++;
                                Path bucketPath = KeyWriterStatusUtility.getBucketPath(status, hexBucket);
                                String bucketJson = TkmTextUtils.toJsonBlocks(blocksBeansOnDisk);
                                try {
                                    //make sure dir exists
                                    if (!FileHelper.directoryExists(KeyWriterStatusUtility.getBucketDirectory(status))) {
                                        FileHelper.createDir(KeyWriterStatusUtility.getBucketDirectory(status));
                                    }
                                    FileHelper.writeStringToFile(KeyWriterStatusUtility.getBucketDirectory(status), hexBucket, bucketJson, true);
                                    status.getArchivePathMap().put(hexBucket, bucketPath);
                                } catch (IOException ex) {
                                    Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        } catch (FileNotFoundException ex) {
                            Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } else {//NEW BUCKET
                        Path bucketPath = KeyWriterStatusUtility.getBucketPath(status, hexBucket);
                        ConcurrentSkipListMap<String, BlocksBean> bucketContent = new ConcurrentSkipListMap<>();
                        for (String hexAddr : hexAddrInBucket) {
                            // New bucket: blocks without a bean are skipped, and the file is
                            // rewritten after each address with the entries so far.
                            BlocksBean newBlocksToWrite = blocksBeans.getBlocksBeanByHex(hexAddr);
                            if (newBlocksToWrite != null) {
                                bucketContent.put(hexAddr, newBlocksToWrite);
                            }
                            String bucketJson = TkmTextUtils.toJsonBlocks(bucketContent);
                            try {
                                //make sure dir exists
                                if (!FileHelper.directoryExists(KeyWriterStatusUtility.getBucketDirectory(status))) {
                                    FileHelper.createDir(KeyWriterStatusUtility.getBucketDirectory(status));
                                }
                                FileHelper.writeStringToFile(KeyWriterStatusUtility.getBucketDirectory(status), hexBucket, bucketJson, true);
                                status.getArchivePathMap().put(hexBucket, bucketPath);
                            } catch (IOException ex) {
                                Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                        newBuckets++;
                    }
                }
            } else {
                Log.log(Level.SEVERE, "null keywriter status bean");
            }
        } else {
            Log.log(Level.SEVERE, "null bb list");
        }
        System.out.println("buckets total:\t" + buckets
                + "\tfound\t" + foundBuckets
                + "\tnew\t" + newBuckets
                + "\tfound on disk\t" + addressFoundOnDisk
                + "\tequals to disk\t" + equalsBalances
                + "\taltered balances\t" + alteredBalances
                + "\tadded balances\t" + addedBalances
                + "\tmod written\t" + modWrite
        );
    }

    /**
     * Builds the bucket map for a balances bean: each hex key's bucket is its first depth
     * characters, with depth from kwsb's type. Example with depth 2: keys 0b12.., a37c.., a3f1..
     * give buckets 0b=[0b12..] and a3=[a37c.., a3f1..], and the sorted map yields 0b before a3. A
     * key shorter than the depth makes substring throw StringIndexOutOfBoundsException. The loop
     * is sequential, so plain ArrayList values are enough here.
     */
    private static ConcurrentSkipListMap<String, ArrayList<String>> getBucketMap(KeyWriterBalancesBean kwBB, KeyWriterStatusBean kwsb) {
        //build bucketmap
        ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = new ConcurrentSkipListMap<>();
        int newBuckets = 0;
        int addedHex = 0;
        for (String hexAddr : kwBB.getHexToBase64URLMapper().keySet()) {
            String bucketKey = hexAddr.substring(0, kwsb.getTypeOfTransactions().getDepth());
            //create new bucket is not present
            if (!bucketMap.containsKey(bucketKey)) {
                bucketMap.put(bucketKey, new ArrayList<>());
                newBuckets++;
            }
            //add hex address to bucket
            bucketMap.get(bucketKey).add(hexAddr);
            addedHex++;
        }
        System.out.println("new bukets " + newBuckets + " added hex addresses " + addedHex);
        Log.log(Level.INFO, "new bukets " + newBuckets + " added hex addresses " + addedHex);
        return bucketMap;
    }

    /**
     * Same grouping for a stake undo bean's hex keys, using kwsb's depth.
     */
    private static ConcurrentSkipListMap<String, ArrayList<String>> getBucketMap(KeyWriterStakeUndoBean kwSU, KeyWriterStatusBean kwsb) {
        //build bucketmap
        ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = new ConcurrentSkipListMap<>();
        int newBuckets = 0;
        int addedHex = 0;
        for (String hexAddr : kwSU.getHexToBase64URLMapper().keySet()) {
            String bucketKey = hexAddr.substring(0, kwsb.getTypeOfTransactions().getDepth());
            //create new bucket is not present
            if (!bucketMap.containsKey(bucketKey)) {
                bucketMap.put(bucketKey, new ArrayList<>());
                newBuckets++;
            }
            //add hex address to bucket
            bucketMap.get(bucketKey).add(hexAddr);
            addedHex++;
        }
        System.out.println("new bukets " + newBuckets + " added hex addresses " + addedHex);
        Log.log(Level.INFO, "new bukets " + newBuckets + " added hex addresses " + addedHex);
        return bucketMap;
    }

    /**
     * Same grouping over the accepted-bet hex-to-URL mapper, with the accepted-bet status type's
     * depth; updateAcceptedBetByHolder uses it.
     */
    private static ConcurrentSkipListMap<String, ArrayList<String>> getBucketMapAcceptedBetByHolder(KeyWriterGlobalStatus kwGS) {
        //build bucketmap
        ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = new ConcurrentSkipListMap<>();
        int newBuckets = 0;
        int addedHex = 0;
        KeyWriterAcceptedBetByHolderBean acceptedBetBH = kwGS.getAcceptedBetBH();
        KeyWriterStatusBean statusAcceptedBetBH = kwGS.getStatusAcceptedBetBH();
        for (String hexAddr : acceptedBetBH.getHexToBase64URLMapper().keySet()) {
            String bucketKey = hexAddr.substring(0, statusAcceptedBetBH.getTypeOfTransactions().getDepth());
            //create new bucket is not present
            if (!bucketMap.containsKey(bucketKey)) {
                bucketMap.put(bucketKey, new ArrayList<>());
                newBuckets++;
            }
            //add hex address to bucket
            bucketMap.get(bucketKey).add(hexAddr);
            addedHex++;
        }
        System.out.println("new bukets " + newBuckets + " added hex addresses " + addedHex);
        Log.log(Level.INFO, "new bukets " + newBuckets + " added hex addresses " + addedHex);
        return bucketMap;
    }

    /**
     * Same grouping over the blocks bean; retriveBlocksBeans(kwGS) uses it.
     */
    private static ConcurrentSkipListMap<String, ArrayList<String>> getBlocksBeansMap(KeyWriterGlobalStatus kwGS) {
        //build bucketmap
        ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = new ConcurrentSkipListMap<>();
        int newBuckets = 0;
        int addedHex = 0;
        KeyWriterBlocksBean blocksBeans = kwGS.getBlocks();
        KeyWriterStatusBean statusBlocks = kwGS.getStatusBlocks();
        for (String hexAddr : blocksBeans.getHexToBase64URLMapper().keySet()) {
            String bucketKey = hexAddr.substring(0, statusBlocks.getTypeOfTransactions().getDepth());
            //create new bucket is not present
            if (!bucketMap.containsKey(bucketKey)) {
                bucketMap.put(bucketKey, new ArrayList<>());
                newBuckets++;
            }
            //add hex address to bucket
            bucketMap.get(bucketKey).add(hexAddr);
            addedHex++;
        }
        System.out.println("new bukets " + newBuckets + " added hex addresses " + addedHex);
        Log.log(Level.INFO, "new bukets " + newBuckets + " added hex addresses " + addedHex);
        return bucketMap;
    }

    /**
     * Same grouping over the over-the-limit bean with its status type's depth.
     * retriveBalancesOverTheLimit, retriveAcceptedBetByHolder and updateOverTheLimit use it.
     */
    private static ConcurrentSkipListMap<String, ArrayList<String>> getBucketMapOverTheLimit(KeyWriterGlobalStatus kwGS) {
        //build bucketmap
        ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = new ConcurrentSkipListMap<>();
        int newBuckets = 0;
        int addedHex = 0;
        KeyWriterBalancesOverTheLimitBean overTheLimit = kwGS.getOverTheLimit();
        KeyWriterStatusBean statusOverTheLimit = kwGS.getStatusOverTheLimit();

        for (String hexAddr : overTheLimit.getHexToBase64URLMapper().keySet()) {
            String bucketKey = hexAddr.substring(0, statusOverTheLimit.getTypeOfTransactions().getDepth());
            //create new bucket is not present
            if (!bucketMap.containsKey(bucketKey)) {
                bucketMap.put(bucketKey, new ArrayList<>());
                newBuckets++;
            }
            //add hex address to bucket
            bucketMap.get(bucketKey).add(hexAddr);
            addedHex++;
        }
        System.out.println("new bukets " + newBuckets + " added hex addresses " + addedHex);
        Log.log(Level.INFO, "new bukets " + newBuckets + " added hex addresses " + addedHex);
        return bucketMap;
    }

    /**
     * Same grouping for a stake bean; retriveStake uses it.
     */
    private static ConcurrentSkipListMap<String, ArrayList<String>> getBucketMap(KeyWriterStakeBean kwSTB, KeyWriterStatusBean kwsb) {
        //build bucketmap
        ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = new ConcurrentSkipListMap<>();
        int newBuckets = 0;
        int addedHex = 0;
        for (String hexAddr : kwSTB.getHexToBase64URLMapper().keySet()) {
            String bucketKey = hexAddr.substring(0, kwsb.getTypeOfTransactions().getDepth());
            //create new bucket is not present
            if (!bucketMap.containsKey(bucketKey)) {
                bucketMap.put(bucketKey, new ArrayList<>());
                newBuckets++;
            }
            //add hex address to bucket
            bucketMap.get(bucketKey).add(hexAddr);
            addedHex++;
        }
        System.out.println("new bukets " + newBuckets + " added hex addresses " + addedHex);
        Log.log(Level.INFO, "new bukets " + newBuckets + " added hex addresses " + addedHex);
        return bucketMap;
    }

    /**
     * copies the node manager beans of right into left
     *
     * @param left
     * @param right
     */
    public static void mergeNodeManagerRightToLeft(
            KeyWriterNodeManagerBean left,
            ConcurrentSkipListMap<String, NodeManagerBean> right) {
        // Node manager merge with the replace rule: right's bean replaces any left entry, and a
        // new key is registered with the bean's public key as the URL side of the mapping.
        right.keySet().parallelStream().forEach((String hexAddr) -> {
            NodeManagerBean rightNodeManager = right.get(hexAddr);
            NodeManagerBean leftNodeManager = left.getNodeManagerBeanByHex(hexAddr);
            if (leftNodeManager == null) {
                left.addTransactionToSet(hexAddr, 
                        rightNodeManager.getPublicKey()
                );
            }
            left.getHexToNodeManagerBeanMap().put(hexAddr, rightNodeManager);
        });
    }
    
    static void updateTransactionReferenceBean(KeyWriterGlobalStatus kwGS) {
        return ;
    }
}

/*
 * Turns the program's beans, maps and sets into JSON and back through one shared Gson setup,
 * builds and parses E<epoch>S<slot> block ids, and derives number-ordered sort keys from base64url
 * hashes. The readers go through fromJson, which logs and returns null on unreadable input. The
 * map readers built on mapFromJson turn that null into an empty ConcurrentSkipListMap, while the
 * others pass the null on. The pretty-printers build LinkedHashMap views so fields print in a
 * fixed order, and the reward and generator choices rank hashes through getSortingString.
 */
package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.prinovan.takamakachain.api.data.MainStatsBean;
import com.prinovan.takamakachain.api.data.NodeDataBean;
import com.prinovan.takamakachain.api.data.StakeDataBean;
import com.prinovan.takamakachain.block.BlockBox;
import com.prinovan.takamakachain.block.BlockValidityBean;
import com.prinovan.takamakachain.block.InternalBlockBean;
import com.prinovan.takamakachain.block.TkmProposedKey;
import com.prinovan.takamakachain.db.embedded.balance.BalanceBean;
import com.prinovan.takamakachain.db.embedded.node.NodeManagerBean;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashAlgorithmNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashEncodeException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashProviderNotFoundException;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.smartContracts.TransactionReferenceBean;
import com.prinovan.takamakachain.state.ChainStateBean;
import com.prinovan.takamakachain.state.MainRecordBean;
import com.prinovan.takamakachain.state.OneThirdRecord;
import com.prinovan.takamakachain.transactions.IncludedTransactionBean;
import com.prinovan.takamakachain.transactions.InternalTransactionBean;
import com.prinovan.takamakachain.transactions.StakeBean;
import com.prinovan.takamakachain.transactions.StakeUndoBean;
import com.prinovan.takamakachain.transactions.TransactionBean;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByHolderBean;
import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByTargetBean;
import com.prinovan.takamakachain.utils.acceptedBet.HolderStakesByTargetBean;
import com.prinovan.takamakachain.utils.chainInfo.BlocksBean;
import com.prinovan.takamakachain.utils.networking.RequestBookmarkBean;
import com.prinovan.takamakachain.utils.simpleWallet.panels.support.UserWalletBean;
import com.prinovan.takamakachain.utils.vrf.NodeStakeBean;
import com.prinovan.takamakachain.wallet.TransactionBox;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;
import org.apache.commons.lang3.StringUtils;

/**
 * JSON and text forms of the program's beans. Dates are written as milliseconds, so that every
 * node reads back the same instant.
 */
public class TkmTextUtils {

    /**
     * Shared by GSON and PRETTY. Dates are written as epoch milliseconds and read back with
     * getAsLong, so a non-numeric date value throws inside Gson and ends as null from fromJson.
     * HTML escaping is off so characters such as '=', '<' and '&' stay literal instead of becoming
     * unicode escapes.
     */
    private static final GsonBuilder BUILDER = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
            .disableHtmlEscaping();

    /**
     * Writes compact JSON, and it is the only reader, since all parsing goes through fromJson.
     */
    private static final Gson GSON = BUILDER.create();

    /**
     * setPrettyPrinting alters BUILDER itself and returns it. GSON stays compact only because it
     * is created first; swapping these two fields would make both instances pretty-print.
     */
    private static final Gson PRETTY = BUILDER.setPrettyPrinting().create();

    /**
     * A null object gives the text "null", not an empty string; toJsonOrEmpty is the variant that
     * gives "".
     */
    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    static String toPrettyJson(Object object) {
        return PRETTY.toJson(object);
    }

    /**
     * The bean that the JSON holds; null for JSON that is blank or does not parse.
     */
    static <T> T fromJson(String json, Type type) {
        // Gson itself returns null for null, empty or whitespace-only text, so blank input comes
        // back null without a warning. Malformed text, or values of the wrong shape, throw one of
        // the caught exceptions instead.
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException | IllegalStateException | NumberFormatException | UnsupportedOperationException ex) {
            // Only the exception text is logged, not the input; callers receive null and must
            // check for it.
            Log.log(Level.WARNING, "unreadable JSON: " + ex);
            return null;
        }
    }

    public static TransactionBean transactionBeanFromJson(String json) {
        return fromJson(json, TransactionBean.class);
    }

    public static InternalTransactionBean internalTransactionBeanFromJson(String json) {
        return fromJson(json, InternalTransactionBean.class);
    }

    /**
     * Writes a JSON array in list order; a null list gives "null".
     */
    public static String toJsonTransactionBeanList(ArrayList<TransactionBean> transactions) {
        return toJson(transactions);
    }

    public static RequestBookmarkBean getRequestBookmarkBeanFromJson(String json) {
        return fromJson(json, RequestBookmarkBean.class);
    }

    public static UserWalletBean getUserWalletBeanFromJson(String json) {
        return fromJson(json, UserWalletBean.class);
    }

    /**
     * The id of a slot's block: E&lt;epoch&gt;S&lt;slot&gt;, unpadded.
     */
    public static String getBlocksIdString(int epoch, int slot) {
        // Example: epoch 3 and slot 12 give "E3S12". A negative number would put a minus sign in
        // the id, which isValidBlockId rejects.
        return "E" + epoch + "S" + slot;
    }

    public static boolean isValidBlockId(String blockId) {
        // matches requires the whole string to fit, so "E3S12x" and "e3s12" fail; it does not
        // check that the numbers fit an int.
        return blockId != null && blockId.matches("E\\d+S\\d+");
    }

    public static int getEpochFormBlockId(String blockId) {
        // Precondition: a valid id. The epoch is the text between the leading E and the first S,
        // so "E3S12" gives 3. Without an S the substring call throws, and digits beyond the int
        // range throw NumberFormatException.
        return Integer.parseInt(blockId.substring(1, blockId.indexOf('S')));
    }

    public static int getSlotFormBlockId(String blockId) {
        // Everything after the first S, so "E3S12" gives 12.
        return Integer.parseInt(blockId.substring(blockId.indexOf('S') + 1));
    }

    static <T> Type mapOf(Class<T> value) {
        // Erasure drops generic arguments, so the runtime type is built here. It makes Gson create
        // a ConcurrentSkipListMap with String keys and values of the given class, instead of
        // untyped maps.
        return TypeToken.getParameterized(ConcurrentSkipListMap.class, String.class, value).getType();
    }

    /**
     * The type of a signed transaction, read from its message; UNDEFINED when the message is not
     * a transaction.
     */
    public static KeyContexts.TransactionType identifyTransaction(TransactionBean tb) {
        // The signed message is itself the JSON of an InternalTransactionBean. A null bean, an
        // unreadable message and a message without a type all end as UNDEFINED.
        InternalTransactionBean itb = tb == null ? null : internalTransactionBeanFromJson(tb.getMessage());
        return itb == null || itb.getTransactionType() == null
                ? KeyContexts.TransactionType.UNDEFINED : itb.getTransactionType();
    }

    public static InternalBlockBean internalBlockBeanFromJson(String json) {
        return fromJson(json, InternalBlockBean.class);
    }

    public static String prettyPrintInternalBlockBean(InternalBlockBean ibb) {
        return toPrettyJson(ibb);
    }

    /**
     * The outcome of a block: valid, error and, for a valid block, its epoch, slot and hash.
     * Also printed on the console when print is true.
     */
    public static String prettyPrintBlockValidityBean(BlockValidityBean bvb, boolean print) {
        // A LinkedHashMap keeps insertion order, so the printed fields read valid, then error,
        // then the block fields.
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("valid", bvb.isValid());
        view.put("error", bvb.getError());
        BlockBox bb = bvb.getBlockBox();
        // Epoch, slot and hash appear only when the box is present and reports itself valid;
        // otherwise only valid and error are shown.
        if (bb != null && bb.isValid()) {
            view.put("epoch", bb.epoch());
            view.put("slot", bb.slot());
            view.put("blockHash", bb.getBlockHash().messageInternalTB());
        }
        // The text is built once, then printed and returned, so the console shows exactly what the
        // caller gets.
        String text = toPrettyJson(view);
        if (print) {
            System.out.println(text);
        }
        return text;
    }

    /**
     * Each transaction's single inclusion hash, validity and content.
     */
    public static String prettyPrintTransactions(TransactionBox[] transactions) {
        ArrayList<Map<String, Object>> view = new ArrayList<>();
        // A null array prints as "[]", and null boxes are skipped rather than shown as null
        // entries.
        if (transactions != null) {
            for (TransactionBox tbox : transactions) {
                if (tbox != null) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("sith", tbox.sith());
                    entry.put("valid", tbox.isValid());
                    entry.put("transaction", tbox.getItb());
                    view.add(entry);
                }
            }
        }
        return toPrettyJson(view);
    }

    public static String toJsonTkmProposedKeyList(ConcurrentSkipListMap<String, TkmProposedKey> proposedKeys) {
        return toJson(proposedKeys);
    }

    /**
     * Unlike the map readers below, this one calls fromJson directly, so blank or bad JSON gives
     * null rather than an empty map.
     */
    public static ConcurrentSkipListMap<String, TkmProposedKey> getListMapTkmProposedKeyFromJson(String json) {
        return fromJson(json, mapOf(TkmProposedKey.class));
    }

    // Key-writer, stake and chain-state beans.

    private static final Gson PRETTY_WITH_PATHS = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
            .registerTypeHierarchyAdapter(Path.class,
                    (JsonSerializer<Path>) (path, type, context) -> new JsonPrimitive(path.toString()))
            .create();

    /**
     * For maps whose keys are not strings. JSON object keys are always text, and Gson converts
     * them to the given key type, such as "7" to Integer 7, so the skip-list map then orders them
     * numerically.
     */
    private static Type keyedMapOf(Type key, Type value) {
        return TypeToken.getParameterized(ConcurrentSkipListMap.class, key, value).getType();
    }

    /**
     * The map that the JSON holds; an empty map for JSON that is blank or does not parse.
     */
    @SuppressWarnings("unchecked")
    private static <T> T mapFromJson(String json, Type type) {
        // The unchecked cast holds because every caller passes a ConcurrentSkipListMap type, so
        // the empty fallback matches what Gson would have built.
        T map = fromJson(json, type);
        return map != null ? map : (T) new ConcurrentSkipListMap<>();
    }

    /**
     * The JSON of the object; "" for null.
     */
    private static String toJsonOrEmpty(Object object) {
        // Null becomes "" rather than Gson's "null".
        return object == null ? "" : toJson(object);
    }

    /**
     * Blank or unreadable JSON gives an empty map, never null, so callers can iterate over the
     * result at once.
     */
    public static ConcurrentSkipListMap<String, BalanceBean> getListMapBalanceBeanFromJson(String json) {
        return mapFromJson(json, mapOf(BalanceBean.class));
    }

    public static String toJsonBB(ConcurrentSkipListMap<String, BalanceBean> balances) {
        return toJson(balances);
    }

    public static ConcurrentSkipListMap<String, StakeBean> getListMapStakeBeanFromJson(String json) {
        return mapFromJson(json, mapOf(StakeBean.class));
    }

    public static String toJsonSTB(ConcurrentSkipListMap<String, StakeBean> stakes) {
        return toJson(stakes);
    }

    public static ConcurrentSkipListMap<String, StakeUndoBean> getListMapStakeUndoBeanFromJson(String json) {
        return mapFromJson(json, mapOf(StakeUndoBean.class));
    }

    public static String toJsonSU(ConcurrentSkipListMap<String, StakeUndoBean> stakeUndos) {
        return toJson(stakeUndos);
    }

    public static ConcurrentSkipListMap<String, AcceptedBetByHolderBean> getListMapAcceptedBetByHolderFromJson(String json) {
        return mapFromJson(json, mapOf(AcceptedBetByHolderBean.class));
    }

    public static String toJsonAcceptedBetByHolderMap(ConcurrentSkipListMap<String, AcceptedBetByHolderBean> accepted) {
        return toJson(accepted);
    }

    public static ConcurrentSkipListMap<String, BlocksBean> getListMapBlocksBeanFromJson(String json) {
        return mapFromJson(json, mapOf(BlocksBean.class));
    }

    public static String toJsonBlocks(ConcurrentSkipListMap<String, BlocksBean> blocks) {
        return toJson(blocks);
    }

    public static ConcurrentSkipListMap<String, TransactionReferenceBean> getListMapTransactionReferenceBeanFromJson(String json) {
        return mapFromJson(json, mapOf(TransactionReferenceBean.class));
    }

    /**
     * Same type as getListMapStringToStringJson; both read a plain String-to-String map.
     */
    public static ConcurrentSkipListMap<String, String> getListMapOverTheLimitFromJson(String json) {
        return mapFromJson(json, mapOf(String.class));
    }

    public static String toJsonOverTheLimit(ConcurrentSkipListMap<String, String> overTheLimit) {
        return toJson(overTheLimit);
    }

    public static ConcurrentSkipListMap<String, NodeManagerBean> getListMapNodeManagerBeanFromJson(String json) {
        return mapFromJson(json, mapOf(NodeManagerBean.class));
    }

    public static String nmbToJson(ConcurrentSkipListMap<String, NodeManagerBean> nodes) {
        return toJson(nodes);
    }

    public static ConcurrentSkipListMap<String, String> getListMapStringToStringJson(String json) {
        return mapFromJson(json, mapOf(String.class));
    }

    public static String toJsonStringToStringMap(ConcurrentSkipListMap<String, String> map) {
        return toJson(map);
    }

    public static ConcurrentSkipListMap<String, HolderStakesByTargetBean> getListMapHolderStakesByTargetBeanFromJson(String json) {
        return mapFromJson(json, mapOf(HolderStakesByTargetBean.class));
    }

    public static String toJsonHolderStakesByTargetBeanList(ConcurrentSkipListMap<String, HolderStakesByTargetBean> stakes) {
        return toJson(stakes);
    }

    public static ConcurrentSkipListMap<String, AcceptedBetByTargetBean> getListMapAcceptedBetByTargetFromJson(String json) {
        return mapFromJson(json, mapOf(AcceptedBetByTargetBean.class));
    }

    public static String toJsonAcceptedBetByTargetList(ConcurrentSkipListMap<String, AcceptedBetByTargetBean> accepted) {
        return toJson(accepted);
    }

    /**
     * Keys arrive as JSON text and are parsed to Integer. A non-numeric key makes the whole read
     * fall back to an empty map.
     */
    public static ConcurrentSkipListMap<Integer, MainRecordBean> getListMainRecordBeanFromJson(String json) {
        return mapFromJson(json, keyedMapOf(Integer.class, MainRecordBean.class));
    }

    public static String toJsonMainRecordBeanList(ConcurrentSkipListMap<Integer, MainRecordBean> records) {
        return toJson(records);
    }

    public static ConcurrentSkipListMap<Integer, OneThirdRecord> getListOneThirdRecordBeanFromJson(String json) {
        return mapFromJson(json, keyedMapOf(Integer.class, OneThirdRecord.class));
    }

    public static String toJsonOneThirdRecordList(ConcurrentSkipListMap<Integer, OneThirdRecord> records) {
        return toJson(records);
    }

    /**
     * A single record, not a map, so bad JSON gives null here.
     */
    public static OneThirdRecord getOneThirdRecordFromJson(String json) {
        return fromJson(json, OneThirdRecord.class);
    }

    /**
     * Node address to its slots. Blank JSON gives an empty map, the JSON null gives null.
     */
    public static ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> getListMapVrfDistributionBeanFromJson(String json) {
        // Each value is a ConcurrentSkipListSet<Integer>, so every node's slots come back sorted
        // and without duplicates.
        Type type = keyedMapOf(String.class, TypeToken.getParameterized(ConcurrentSkipListSet.class, Integer.class).getType());
        // The blank check runs before Gson, which would otherwise return null for blank text. The
        // literal JSON null, or unreadable JSON, still yields null through fromJson.
        return json == null || json.isBlank() ? new ConcurrentSkipListMap<>() : fromJson(json, type);
    }

    public static String toJsonVrfDistributionBeanList(ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> distribution) {
        return toJson(distribution);
    }

    public static String toJsonNodeStakeBeanList(ConcurrentSkipListMap<String, NodeStakeBean> stakes) {
        return toJson(stakes);
    }

    /**
     * A skip-list set is written as a JSON array in the set's own sort order.
     */
    public static String toJsonMainStatsBean(ConcurrentSkipListSet<MainStatsBean> stats) {
        return toJson(stats);
    }

    public static String toJsonNodeDataBean(ConcurrentSkipListSet<NodeDataBean> nodes) {
        return toJson(nodes);
    }

    public static String toJsonStakeUndoListSet(ConcurrentSkipListSet<StakeUndoBean> stakeUndos) {
        // A null set gives "" here, while the MainStatsBean and NodeDataBean writers above give
        // "null".
        return toJsonOrEmpty(stakeUndos);
    }

    public static String toJsonStakeDataBeanListSet(ConcurrentSkipListSet<StakeDataBean> stakes) {
        return toJsonOrEmpty(stakes);
    }

    public static String toJsonAcceptedBetByHolderList(ConcurrentSkipListSet<AcceptedBetByHolderBean> accepted) {
        return toJsonOrEmpty(accepted);
    }

    public static IncludedTransactionBean getIncludedTransactionBeanFromJson(String json) {
        return fromJson(json, IncludedTransactionBean.class);
    }

    public static BigInteger getBigIntegerFromJson(String json) {
        // Non-integer text such as "1.5" fails inside Gson and comes back null.
        return fromJson(json, BigInteger.class);
    }

    /**
     * Never null: blank or bad JSON gives a bean with no uid, which readers treat as absent.
     */
    public static KeyWriterSerializableStatusBean getKeyWriterSerializableStatusBeanFromJson(String json) {
        // Falls back to a fresh bean so callers need no null check.
        KeyWriterSerializableStatusBean bean = fromJson(json, KeyWriterSerializableStatusBean.class);
        return bean != null ? bean : new KeyWriterSerializableStatusBean();
    }

    /**
     * The bytes of a base64url hash or key; the text's own bytes when it is not base64url.
     */
    private static byte[] hashBytes(String hash) {
        // Relies on the decoder returning null for text it cannot decode as base64url. The
        // fallback keeps any string usable as a sort key.
        byte[] bytes = TkmSignUtils.fromB64URLToByteArray(hash);
        return bytes != null ? bytes : hash.getBytes(FixedParameters.CHARSET);
    }

    /**
     * A key that orders base64url hashes by their value: the decimal number of their bytes,
     * zero-padded to three digits a byte, so that equal-length hashes sort as numbers.
     */
    public static String getSortingString(String hash) {
        // Each byte is at most 255, so n bytes never need more than 3n decimal digits, and padding
        // to 3n gives hashes of equal length keys of equal width. Example: bytes 00 FF give 255,
        // padded to "000255"; bytes 01 00 give 256, padded to "000256". The text order therefore
        // matches the numeric order.
        byte[] bytes = hashBytes(hash);
        return StringUtils.leftPad(new BigInteger(1, bytes).toString(), bytes.length * 3, '0');
    }

    /**
     * The decimal number of the hash's bytes: a file name for the transaction of that sith.
     */
    public static String getBlockHashNumber(String sith) {
        // There is no padding, so leading zero bytes vanish: bytes 00 05 give "5".
        return new BigInteger(1, hashBytes(sith)).toString();
    }

    /**
     * The order of an address in the reward lists of an epoch: the sorting string of the SHA3-256
     * of the epoch seed followed by the address.
     */
    public static String rewardSortingStringHash(String seed, String addressUrl64) {
        try {
            // The seed and the address are joined as text before hashing, and the hash is then
            // ranked through getSortingString.
            return getSortingString(TkmSignUtils.Hash256(seed + addressUrl64));
        } catch (HashEncodeException
                | HashAlgorithmNotFoundException
                | HashProviderNotFoundException ex) {
            // The hash exceptions are checked ones. They are rethrown unchecked so callers need no
            // handling, and a missing algorithm or provider stops the caller.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The hex SHA3-256 of a block id (E&lt;epoch&gt;S&lt;slot&gt;): the key of the block in the
     * BLOCKS store.
     */
    public static String getBlocksIdStringHexHash(String blockId) {
        try {
            // Wraps the hash exceptions the same way as rewardSortingStringHash.
            return TkmSignUtils.Hash256ToHex(blockId);
        } catch (HashEncodeException
                | HashAlgorithmNotFoundException
                | HashProviderNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static String getBlocksIdStringHexHash(int epoch, int slot) {
        // Epoch 3 and slot 12 hash the text "E3S12".
        return getBlocksIdStringHexHash(getBlocksIdString(epoch, slot));
    }

    /**
     * Keeps, for the address, the sith with the lowest sorting string among those offered, so
     * the choice does not depend on the order of the transactions.
     */
    public static void chooseBestGeneratorSith(ConcurrentSkipListMap<String, AbstractMap.SimpleEntry<String, String>> bestByAddress,
            String addressUrl64, String sith) {
        // merge inserts the offer when the address has no entry. Otherwise the offer wins only
        // when its key is strictly lower, so a tie keeps the held sith. Example: held "000256" is
        // replaced by offered "000255". The keys compare as text, which matches numeric order only
        // for hashes of equal byte length.
        bestByAddress.merge(addressUrl64, new AbstractMap.SimpleEntry<>(getSortingString(sith), sith),
                (held, offered) -> offered.getKey().compareTo(held.getKey()) < 0 ? offered : held);
    }

    public static String prettyPrintKeyWriterGlobalStatus(KeyWriterGlobalStatus kwGS) {
        // Uses its own builder, in which a hierarchy adapter prints every Path implementation as
        // its toString text. The millisecond Date adapters of BUILDER are not registered here.
        return PRETTY_WITH_PATHS.toJson(kwGS);
    }

    /**
     * Each transaction with the result that the global status holds for it.
     */
    public static String prettyPrintTransactionsResults(TransactionBox[] transactions, KeyWriterGlobalStatus kwGS) {
        ArrayList<Map<String, Object>> view = new ArrayList<>();
        if (transactions != null) {
            for (TransactionBox tbox : transactions) {
                if (tbox != null) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("sith", tbox.sith());
                    entry.put("valid", tbox.isValid());
                    entry.put("type", tbox.type());
                    entry.put("from", tbox.from());
                    entry.put("to", tbox.to());
                    entry.put("green", tbox.greenValue());
                    entry.put("red", tbox.redValue());
                    // The result is looked up only for a non-null sith. A sith the status does not
                    // hold also gives null.
                    entry.put("result", tbox.sith() == null ? null : kwGS.getTransactionValidity().get(tbox.sith()));
                    view.add(entry);
                }
            }
        }
        return toPrettyJson(view);
    }

    /**
     * The whole chain state bean is printed, with its Dates written as milliseconds by the shared
     * adapters.
     */
    public static String prettyPrintCSB(ChainStateBean csb) {
        return toPrettyJson(csb);
    }

    public static String prettyPrintAcceptedBetSet(ConcurrentSkipListSet<AcceptedBetByHolderBean> accepted) {
        return toPrettyJson(accepted);
    }

    public static String prettyPrintBlocksBean(BlocksBean block) {
        return toPrettyJson(block);
    }
}

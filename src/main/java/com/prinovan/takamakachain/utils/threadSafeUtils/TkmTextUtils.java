package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonDeserializer;
import com.google.gson.reflect.TypeToken;
import com.prinovan.takamakachain.transactions.InternalTransactionBean;
import com.prinovan.takamakachain.transactions.TransactionBean;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.networking.RequestBookmarkBean;
import com.prinovan.takamakachain.utils.simpleWallet.panels.support.UserWalletBean;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;

/**
 * JSON and text forms of the program's beans. Dates are written as milliseconds, so that every
 * node reads back the same instant.
 */
public class TkmTextUtils {

    private static final GsonBuilder BUILDER = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
            .disableHtmlEscaping();

    private static final Gson GSON = BUILDER.create();

    private static final Gson PRETTY = BUILDER.setPrettyPrinting().create();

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
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException | IllegalStateException | NumberFormatException ex) {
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
        return "E" + epoch + "S" + slot;
    }

    public static boolean isValidBlockId(String blockId) {
        return blockId != null && blockId.matches("E\\d+S\\d+");
    }

    public static int getEpochFormBlockId(String blockId) {
        return Integer.parseInt(blockId.substring(1, blockId.indexOf('S')));
    }

    public static int getSlotFormBlockId(String blockId) {
        return Integer.parseInt(blockId.substring(blockId.indexOf('S') + 1));
    }

    static <T> Type mapOf(Class<T> value) {
        return TypeToken.getParameterized(java.util.concurrent.ConcurrentSkipListMap.class, String.class, value).getType();
    }

    /**
     * The type of a signed transaction, read from its message; UNDEFINED when the message is not
     * a transaction.
     */
    public static com.prinovan.takamakachain.globalContext.KeyContexts.TransactionType identifyTransaction(TransactionBean tb) {
        InternalTransactionBean itb = tb == null ? null : internalTransactionBeanFromJson(tb.getMessage());
        return itb == null || itb.getTransactionType() == null
                ? com.prinovan.takamakachain.globalContext.KeyContexts.TransactionType.UNDEFINED : itb.getTransactionType();
    }
}

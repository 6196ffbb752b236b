package com.prinovan.takamakachain.utils;

import com.prinovan.takamakachain.globalContext.KeyContexts.TransactionType;

public class StringUtils {

    /**
     * The transaction type named by the text, in any case; UNDEFINED for a blank or unknown name.
     */
    public static TransactionType getTypeFromString(String type) {
        if (type != null) {
            for (TransactionType t : TransactionType.values()) {
                if (t.name().equalsIgnoreCase(type.trim())) {
                    return t;
                }
            }
        }
        return TransactionType.UNDEFINED;
    }
}

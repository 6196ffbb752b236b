/*
 * Sorts transaction boxes into one set per transaction type, skipping null and invalid boxes.
 */
package com.prinovan.takamakachain.transactions;

import com.prinovan.takamakachain.globalContext.KeyContexts.TransactionType;
import com.prinovan.takamakachain.wallet.TransactionBox;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class TransactionUtils {

    /**
     * The valid boxes grouped by type, with a set (maybe empty) for every type.
     */
    public static ConcurrentSkipListMap<TransactionType, ConcurrentSkipListSet<TransactionBox>> splitByType(TransactionBox[] transactions) {
        ConcurrentSkipListMap<TransactionType, ConcurrentSkipListSet<TransactionBox>> byType = new ConcurrentSkipListMap<>();
        // Every type gets a set first, so a batch of only PAY boxes still returns an empty STAKE
        // set.
        for (TransactionType type : TransactionType.values()) {
            byType.put(type, new ConcurrentSkipListSet<>());
        }
        for (TransactionBox tbox : transactions) {
            if (tbox != null && tbox.isValid()) {
                // Because of the prefill, get never returns null here.
                byType.get(tbox.type()).add(tbox);
            }
        }
        return byType;
    }
}

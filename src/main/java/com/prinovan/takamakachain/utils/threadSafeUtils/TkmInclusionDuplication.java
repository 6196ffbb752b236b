/*
 * Filters arrays of transaction boxes for block building, using each box's `sith()` string as its
 * identity. The filtering methods gather survivors into a `ConcurrentSkipListMap` keyed by sith,
 * so duplicates collapse and results come back sorted by sith rather than in input order.
 * `removeIncluded` and `removeIncludedAndOutdated` consult the `IncludedTransactionBean` held in
 * the `KeyWriterGlobalStatus`. `updateIncludedList` adds newly included hashes to that bean, and
 * `cleanUpOutdatedDuplicated` prunes it by slot time. `limitSize` then caps an already
 * deduplicated array by total JSON length and count.
 */
package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.block.TkmValidityBean;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.transactions.IncludedTransactionBean;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.util.Arrays;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Every method is static; any shared state lives in the `KeyWriterGlobalStatus` that callers pass
 * in.
 */
public class TkmInclusionDuplication {

    /**
     * Deduplicate transactions by means of transaction hashing (sith).
     */
    public static TransactionBox[] deduplicate(TransactionBox[] transactions) {
        // A concurrent sorted map is needed because the parallel `forEach` inserts from several
        // threads at once.
        ConcurrentSkipListMap<String, TransactionBox> trs = new ConcurrentSkipListMap<>();
        Arrays.stream(transactions).parallel()
                .filter((TransactionBox tbox) -> {
                    return ((tbox != null) && tbox.isValid());
                })
                .forEach(tbox -> {
                    // Boxes with equal sith keep one entry: whichever `put` lands last in the
                    // parallel run.
                    trs.put(tbox.sith(), tbox);
                });
        // The array is sized after the stream has finished, so the map no longer changes here.
        return trs.values().toArray(new TransactionBox[trs.keySet().size()]);
    }

    /**
     * Unlike `deduplicate`, nothing is filtered out first, so a null element makes `sith()` throw.
     * The map itself is returned.
     */
    public static ConcurrentSkipListMap<String, TransactionBox> deduplicateSL(TransactionBox[] transactions) {
        ConcurrentSkipListMap<String, TransactionBox> trs = new ConcurrentSkipListMap<>();
        Arrays.stream(transactions).parallel()
                .forEach(tbox -> {
                    trs.put(tbox.sith(), tbox);
                });
        return trs;
    }

    /**
     * Similar to deduplicate, instead the transactions inculded in the global
     * status are filtered out.
     */
    public static TransactionBox[] removeIncluded(TransactionBox[] transactions, KeyWriterGlobalStatus kwGS) {
        // Fetched once and then queried concurrently from the parallel stream threads.
        IncludedTransactionBean includedTB = kwGS.getIncludedTB();
        ConcurrentSkipListMap<String, TransactionBox> trs = new ConcurrentSkipListMap<>();
        Arrays.stream(transactions)
                .parallel()
                .filter((TransactionBox tbox) -> {
                    return ((tbox != null) && tbox.isValid());
                })
                .forEach(tbox -> {
                    if (!includedTB.isIncluded(tbox.sith())) {
                        trs.put(tbox.sith(), tbox);
                    }
                });
        return trs.values().toArray(new TransactionBox[trs.keySet().size()]);
    }

    public static TransactionBox[] removeIncludedAndOutdated(TransactionBox[] transactions, KeyWriterGlobalStatus kwGS) {
        IncludedTransactionBean includedTB = kwGS.getIncludedTB();
        ConcurrentSkipListMap<String, TransactionBox> trs = new ConcurrentSkipListMap<>();
        Arrays.stream(transactions)
                .parallel()
                .filter((TransactionBox tbox) -> {
                    return ((tbox != null) && tbox.isValid());
                })
                .filter((tbox) -> {
                    boolean res = false;
                    // Bootstrap means epoch 0 and slot 0 together. Epoch 0 with slot 3, for
                    // instance, takes the normal-operation list.
                    if ((kwGS.getCurrentEpoch() != 0) | (kwGS.getCurrentSlot() != 0)) {
                        // A box whose `type()` is not in the list for the current phase is dropped
                        // before the inclusion and time checks.
                        res = FixedParameters.FILTER_TRANSACTION_EXPIRATION_NORMAL_OPERATION.contains(tbox.type());
                    } else {
                        res = FixedParameters.FILTER_TRANSACTION_EXPIRATION_BOOTSTRAP.contains(tbox.type());
                    }
                    if (!res) {
                        System.out.println("RES FALSE!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    }
                    return res;
                })
                .forEach(tbox -> {
                    if (!includedTB.isIncluded(tbox.sith())) {
                        // A box is kept only if slotTime ≤ notBefore < slotTime + threshold. With
                        // slotTime 1000 and threshold 500, values 1000 to 1499 are kept, 1500
                        // counts as future, and 999 as outdated.
                        if (kwGS.getSlotTime() <= tbox.notBeforeUNIX()) {
                            if (tbox.notBeforeUNIX() < kwGS.getSlotTime() + DefaultInitParameters.TRANSACTION_VALIDITY_THRESHOLD) {
                                trs.put(tbox.sith(), tbox);
                            } else {
                                System.out.println("IN THE FUTURE!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                            }
                        } else {
                            System.out.println("OUTDATED!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        }
                    } else {
                        System.out.println("DUPLICATED!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    }
                });
        return trs.values().toArray(new TransactionBox[trs.keySet().size()]);
    }

    /**
     * Records as included every sith that the status marks `isIncluded` and that also appears
     * among the valid boxes passed in. Each is stored with its not-before time so later time-based
     * cleanup can drop it. A null array, status, bean or validity map only prints or logs a
     * message and adds nothing.
     */
    public static void updateIncludedList(KeyWriterGlobalStatus kwGS, TransactionBox[] transactions) {
        if (transactions != null) {
            ConcurrentSkipListMap<String, TransactionBox> sithTR = new ConcurrentSkipListMap<>();
            Arrays.stream(transactions)
                    .filter((tbox) -> (tbox != null) && tbox.isValid())
                    .forEach((tbox) -> {
                        sithTR.put(tbox.sith(), tbox);
                    });
            if (kwGS != null) {
                IncludedTransactionBean includedTB = kwGS.getIncludedTB();
                if (includedTB != null) {
                    ConcurrentSkipListMap<String, TkmValidityBean> transactionValidity = kwGS.getTransactionValidity();
                    if (transactionValidity != null) {
                        // `includedTB.add` is called concurrently from this parallel stream.
                        transactionValidity.values()
                                .parallelStream()
                                .filter((tvb) -> {
                                    return ((tvb != null) && (tvb.isIncluded()));
                                })
                                .forEach((tvb) -> {
                                    // A validity entry whose sith is absent from this array adds
                                    // nothing and only prints a message.
                                    TransactionBox tbox = sithTR.get(tvb.getSith());
                                    if (tbox != null) {
                                        includedTB.add(tvb.getSith(), tbox.notBeforeUNIX());
                                    } else {
                                        System.out.println("BUG NULL TBOX!!!");
                                    }
                                });
                    } else {
                        System.out.println("null transaction validity array");
                    }
                } else {
                    System.out.println("!!!!!!!!!!!!!!!!!!!!!!null inctb");
                    Log.log(Level.SEVERE, "null kwgs");
                }
            } else {
                System.out.println("!!!!!!!!!!!!!!!!!!!!!!null kwgs");
                Log.log(Level.SEVERE, "null kwgs");
            }
        } else {
            System.out.println("!!!!!!!!!!!!!!!!!!!!!!null transactions");
        }
    }

    public static void cleanUpOutdatedDuplicated(KeyWriterGlobalStatus kwGS) {
        if (kwGS != null) {
            IncludedTransactionBean includedTB = kwGS.getIncludedTB();
            if (includedTB != null) {
                // Pruning is keyed to the current slot time held in the status.
                includedTB.cleanUpTime(kwGS.getSlotTime(), true);
            } else {
                System.out.println("!!!!!!!!!!!!!!!!!!!!!!null kwgs");
                Log.log(Level.SEVERE, "null includeTB");
            }
        } else {
            System.out.println("!!!!!!!!!!!!!!!!!!!!!!null kwgs");
            Log.log(Level.SEVERE, "null kwgs");
        }
    }

    /**
     * Rebuilds the bean from its JSON form via `TkmTextUtils` instead of returning the argument.
     * Null in gives null out.
     */
    public static IncludedTransactionBean deepCopy(IncludedTransactionBean includedTB) {
        if (includedTB == null) {
            return null;
        }
        String incTBJS = TkmTextUtils.toJson(includedTB);
        return TkmTextUtils.getIncludedTransactionBeanFromJson(incTBJS);
    }

    /**
     * This method requires an already deduplicated array
     */
    public static TransactionBox[] limitSize(
            TransactionBox[] transactions,
            int mbLimit,
            int transactionPerBlockLimit) {
        // Limit the number of transactions per block
        if (transactions == null) {
            // Null input passes through as null.
            return null;
        } else if (transactions.length <= 0) {
            // An empty input yields an empty array of the same component type.
            return ArrayUtils.subarray(transactions, 0, 0);
        } else {
            int counter = 0;
            int arrLen = transactions.length;
            long countedBytes = 0;
            // The limit is in megabytes; `mbLimit` 1 gives 1048576.
            long limitBytes = mbLimit * 1024 * 1024;
            // If `transactionPerBlockLimit` or `mbLimit` is 0, the loop never runs and the result
            // is empty.
            boolean flag = (counter < arrLen) & (countedBytes < limitBytes)
                    & (counter < transactionPerBlockLimit);
            while (flag) {
                // Size is measured as the length of the JSON string. Elements must be non-null,
                // which `deduplicate` ensures.
                countedBytes = countedBytes + transactions[counter].getTransactionJson().length();
                counter++;
                // The check runs after adding, so the box that reaches or crosses the limit is
                // still kept. With limit 100 and lengths 60 and 60, both are kept, for a total of
                // 120.
                flag = (counter < arrLen) & (countedBytes < limitBytes)
                        & (counter < transactionPerBlockLimit);
            }
            // The result is a prefix of the input, in input order.
            return ArrayUtils.subarray(transactions, 0, counter);
        }
    }
}

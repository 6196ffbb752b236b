/*
 * Admits a transaction box into the expiration stage only if it is non-null and valid, and only if
 * its not-before time falls between the slot reference time and that time plus the validity
 * threshold, with the upper end excluded. An admitted box goes either to the in-memory tbox queue
 * or, under a class-wide lock, into a named expiration database table. Every rejection or database
 * failure is only logged and never reported to the caller.
 */
package com.prinovan.takamakachain.db.embedded;

import com.prinovan.takamakachain.exceptions.db.DatabaseNotInitializedException;
import com.prinovan.takamakachain.exceptions.db.InvalidDatabaseStateException;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTboxQueue;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.util.logging.Level;

/**
 * Transaction Expiration Stack - TES
 *
 *
 */
public class TkmTES {

    /**
     * Shared by every call of add, so database inserts made through this class run one at a time.
     */
    private static final Object ACCESS_LOCK = new Object();

    private TkmTES() {

    }

    /**
     * Holder class: the single instance is built when i() first touches it, and class
     * initialisation ensures it is built once.
     */
    private static class TES {

        public static final TkmTES T
                = new TkmTES();
    }

    public static TkmTES i() {
        return TkmTES.TES.T;
    }

    /**
     * fill the tbox queue
     *
     * @param tbox
     * @param slotReferenceTime
     * @param table
     * @param toCacheFolder if true, add the tbox to the tbox queue, else insert
     * it in the given DB table
     *
     */
    public void add(TransactionBox tbox, Long slotReferenceTime, String table, boolean toCacheFolder) {
        if (tbox != null) {
            if (tbox.isValid()) {
                // Example with reference 1000 and threshold 500: not-before 1499 passes, while
                // 1500 is logged as future. This upper-bound check runs before the past check, and
                // slotReferenceTime must be non-null because it is unboxed here.
                if (slotReferenceTime + DefaultInitParameters.TRANSACTION_VALIDITY_THRESHOLD > tbox.getItb().getNotBefore().getTime()) {
                    // Continuing the example, 1000 is accepted because the bound is inclusive,
                    // while 999 is logged as past.
                    if (slotReferenceTime.compareTo(tbox.getItb().getNotBefore().getTime()) <= 0) {
                        // the transaction is neither in the past nor in the future
                        if (toCacheFolder) {
                            TkmTboxQueue.i().insert(tbox);
                        } else {
                            synchronized (ACCESS_LOCK) {
                                try {
                                    // The connection comes from the shared TkmDBS instance, and an
                                    // uninitialised or invalid database ends in the catch with the
                                    // box dropped.
                                    TransactionExpirationTable.insertExpirationInterferenceCandidateEntryHS(TkmDBS.i().getConnection(), table, tbox);
                                } catch (DatabaseNotInitializedException | InvalidDatabaseStateException ex) {
                                    Log.logStacktrace(Level.SEVERE, ex);
                                }
                            }
                        }
                    } else {
                        Log.log(Level.INFO, "transaction in the past " + tbox.getTransactionJson());
                    }
                } else {
                    Log.log(Level.INFO, "transaction in the future " + tbox.getTransactionJson());
                }
            } else {
                Log.log(Level.INFO, "invalid tbox " + tbox.getTransactionJson());
            }
        } else {
            Log.log(Level.WARNING, "null tbox");
        }
    }

}

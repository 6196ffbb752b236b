package com.prinovan.takamakachain.db.embedded;

import com.prinovan.takamakachain.exceptions.threadSafeUtils.TransactionNotYetImplementedException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.TransactionOutOfContextException;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmInterferenceGraph;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTboxQueue;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Transaction Interference Tree - Stack - TITS
 *
 *
 */
public class TkmTITS {

    private static final Object ACCESS_LOCK = new Object();

    private TkmTITS() {

    }

    private static class TITS {

        public static final TkmTITS T
                = new TkmTITS();
    }

    public static TkmTITS i() {
        return TkmTITS.TITS.T;
    }

    /**
     * add the tbox to the tbox queue or to the interference graph
     *
     * @param tbox
     * @param slotReferenceTime
     * @param conn
     * @param table
     * @param toCacheFolder if true, add the tbox to the tbox queue, else insert
     * it in the interference graph
     *
     */
    public void add(TransactionBox tbox, Long slotReferenceTime, Connection conn, String table, boolean toCacheFolder) {
        // This uses the same time window as TkmTES.add: notBefore must lie in [slotReferenceTime,
        // slotReferenceTime + TRANSACTION_VALIDITY_THRESHOLD).
        if (tbox != null) {
            if (tbox.isValid()) {
                if (slotReferenceTime + DefaultInitParameters.TRANSACTION_VALIDITY_THRESHOLD > tbox.getItb().getNotBefore().getTime()) {
                    if (slotReferenceTime.compareTo(tbox.getItb().getNotBefore().getTime()) <= 0) {
                        // the transaction is neither in the past nor in the future
                        if (toCacheFolder) {
                            TkmTboxQueue.i().insert(tbox);
                        } else {
                            // Graph inserts take no ACCESS_LOCK here. An insert error is logged
                            // and the tbox is dropped, and the caller is not told.
                            try {
                                // add to TITS
                                TkmInterferenceGraph.i().insert(tbox);
                            } catch (TransactionOutOfContextException | TransactionNotYetImplementedException ex) {
                                Logger.getLogger(TkmTITS.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    } else {
                        // Reached when notBefore is earlier than slotReferenceTime.
                        Log.log(Level.INFO, "transaction in the past " + tbox.getTransactionJson());
                    }
                } else {
                    // Reached when notBefore is at or beyond slotReferenceTime plus the threshold.
                    Log.log(Level.INFO, "transaction in the future " + tbox.getTransactionJson());
                }
            } else {
                Log.log(Level.WARNING, "invalid tbox " + tbox.getTransactionJson());
            }
        } else {
            Log.log(Level.WARNING, "null tbox");
        }
    }
}

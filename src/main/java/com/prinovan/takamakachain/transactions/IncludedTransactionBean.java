package com.prinovan.takamakachain.transactions;

import com.prinovan.takamakachain.utils.Log;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;

/**
 * The transactions already included in the chain that could still be offered again: sith to
 * notBefore (milliseconds). A transaction whose notBefore is before the slot time is refused as
 * outdated anyway, so such entries are dropped by cleanUpTime.
 */
public class IncludedTransactionBean {

    private String uid;
    private final ConcurrentSkipListMap<String, Long> included = new ConcurrentSkipListMap<>();

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * The name of the file, in the slot folder, that holds this bean.
     */
    public String getFileName() {
        return uid + "_.INCLUDED";
    }

    public boolean isIncluded(String sith) {
        return included.containsKey(sith);
    }

    public void add(String sith, long notBefore) {
        included.put(sith, notBefore);
    }

    /**
     * Drops the transactions whose notBefore is before the time; with log set, says how many.
     */
    public void cleanUpTime(long time, boolean log) {
        int before = included.size();
        included.values().removeIf(notBefore -> notBefore < time);
        if (log) {
            Log.log(Level.INFO, "included transactions dropped as outdated: " + (before - included.size()));
        }
    }
}

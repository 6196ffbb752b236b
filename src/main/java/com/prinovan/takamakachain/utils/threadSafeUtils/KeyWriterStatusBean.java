package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.globalContext.FixedParameters;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The status of one key-writer store at a slot: which bucket files hold its records. A bucket
 * key (the hex prefix) maps to the path of its bucket file. On disk it is written as a
 * KeyWriterSerializableStatusBean, since a Path has no JSON form.
 */
public class KeyWriterStatusBean {

    private int epoch;
    private int slot;
    private String uid;
    private FixedParameters.HexKeyWriter typeOfTransactions;
    private ConcurrentSkipListMap<String, Path> archivePathMap;

    public int getEpoch() {
        return epoch;
    }

    public void setEpoch(int epoch) {
        this.epoch = epoch;
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public FixedParameters.HexKeyWriter getTypeOfTransactions() {
        return typeOfTransactions;
    }

    public void setTypeOfTransactions(FixedParameters.HexKeyWriter typeOfTransactions) {
        this.typeOfTransactions = typeOfTransactions;
    }

    public ConcurrentSkipListMap<String, Path> getArchivePathMap() {
        return archivePathMap;
    }

    public void setArchivePathMap(ConcurrentSkipListMap<String, Path> archivePathMap) {
        this.archivePathMap = archivePathMap;
    }
}

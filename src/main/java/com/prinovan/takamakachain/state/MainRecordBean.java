package com.prinovan.takamakachain.state;

import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The operational record of an epoch: what each main node earned (by main address; "" for
 * overflows with no main) and how many blocks each overflow node delivered (by overflow address).
 * Epoch, slot and uid are those of the latest state of the epoch.
 */
public class MainRecordBean {

    private int epoch;
    private int slot;
    private String uid;
    private ConcurrentSkipListMap<String, MainRecordBeanInternal> urlMainRecords;
    private ConcurrentSkipListMap<String, OverflowBlockCounterBean> urlOverflowCounter;

    public MainRecordBean(int epoch, int slot, String uid,
            ConcurrentSkipListMap<String, MainRecordBeanInternal> urlMainRecords,
            ConcurrentSkipListMap<String, OverflowBlockCounterBean> urlOverflowCounter) {
        this.epoch = epoch;
        this.slot = slot;
        this.uid = uid;
        this.urlMainRecords = urlMainRecords;
        this.urlOverflowCounter = urlOverflowCounter;
    }

    public void setEpoch(int epoch) {
        this.epoch = epoch;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public ConcurrentSkipListMap<String, MainRecordBeanInternal> getUrlMainRecords() {
        return urlMainRecords;
    }

    public void setUrlMainRecords(ConcurrentSkipListMap<String, MainRecordBeanInternal> urlMainRecords) {
        this.urlMainRecords = urlMainRecords;
    }

    public ConcurrentSkipListMap<String, OverflowBlockCounterBean> getUrlOverflowCounter() {
        return urlOverflowCounter;
    }

    public void setUrlOverflowCounter(ConcurrentSkipListMap<String, OverflowBlockCounterBean> urlOverflowCounter) {
        this.urlOverflowCounter = urlOverflowCounter;
    }
}

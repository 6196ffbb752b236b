package com.prinovan.takamakachain.state;

/**
 * The state of an epoch taken as reference for its stakes (fixed once a third of the epoch has
 * passed), with the epoch's seed, and whether the next slot distribution has been started.
 */
public class OneThirdRecord {

    private int epoch;
    private int slot;
    private String uid;
    private String epochSeed;
    private boolean updateDistributionTriggered;

    public OneThirdRecord(int epoch, int slot, String uid, String epochSeed) {
        this.epoch = epoch;
        this.slot = slot;
        this.uid = uid;
        this.epochSeed = epochSeed;
    }

    public int getEpoch() {
        return epoch;
    }

    public int getSlot() {
        return slot;
    }

    public String getUid() {
        return uid;
    }

    public String getEpochSeed() {
        return epochSeed;
    }

    public void setEpochSeed(String epochSeed) {
        this.epochSeed = epochSeed;
    }

    public boolean isUpdateDistributionTriggered() {
        return updateDistributionTriggered;
    }

    public void setUpdateDistributionTriggered(boolean updateDistributionTriggered) {
        this.updateDistributionTriggered = updateDistributionTriggered;
    }
}

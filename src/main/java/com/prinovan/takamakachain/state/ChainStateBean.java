/*
 * Holds one chain state as a plain mutable bean: each field has a matching getter and setter that
 * read or replace it directly, with no validation, copying or derived values. The current
 * position, three groups of earlier block positions, weights, key and slot maps, and per-epoch
 * records sit side by side, and nothing in the class keeps them consistent with one another. A new
 * instance has 0, false or null in every field, so callers must set the maps before using them.
 * The collections are concurrent skip-list types, which keep their keys sorted and allow
 * concurrent single-key operations.
 */
package com.prinovan.takamakachain.state;

import com.prinovan.takamakachain.block.TkmProposedKey;
import java.math.BigInteger;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * The chain state at a slot, saved as JSON (.state files): the slot and its database (uid) and
 * block, the last three slots that made a block (P, PP, PPP), the chain and epoch weights, the
 * slot distributions of this and the next epoch, the proposed keys, and per epoch the
 * operational record and the one third record.
 */
public class ChainStateBean {

    /**
     * Together with databaseName, epoch and slot this identifies the current position; each is set
     * on its own, so a caller that moves the state forward must update all four, or they will
     * describe different slots.
     */
    private String blockHash;
    private String databaseName;
    private int epoch;
    private int slot;
    private boolean skippedState;
    private boolean firstBlock;
    private long currentStateTime;
    private long worldInitTime;
    /**
     * The weights are immutable BigIntegers, so sharing the caller's reference exposes nothing
     * that can change; they start null, and arithmetic on an unset weight throws
     * NullPointerException.
     */
    private BigInteger chainWeight;
    private BigInteger currentEpochSlotWeight;
    private BigInteger nextEpochSlotWeight;
    /**
     * Ordered by the natural order of its String keys; a ConcurrentSkipListMap rejects null keys
     * and values with NullPointerException, so an absent entry must be removed, not set to null.
     */
    private ConcurrentSkipListMap<String, TkmProposedKey> proposedKeys;
    /**
     * Maps a String key to a ConcurrentSkipListSet of Integers, so each set stays in ascending
     * numeric order, e.g. {3, 17, 120}, and a number added twice is kept once.
     */
    private ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> currentEpochSlotDistribution;
    /**
     * Same shape as the current-epoch map; this class never moves it into
     * currentEpochSlotDistribution, and either map changes only through its own setter or through
     * the live map itself.
     */
    private ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> nextEpochSlotDistribution;
    /**
     * The first of three four-field groups (hash, database name, epoch, slot); no method shifts P
     * into PP or PP into PPP, so a caller advancing them must copy PP into PPP first, then P into
     * PP, and only then overwrite P, or a group is lost.
     */
    private String previousBlockHash;
    private String previousDatabaseName;
    /**
     * Int fields default to 0, so an unset group reads as epoch 0, slot 0; check its hash for null
     * before relying on them.
     */
    private int previousEpoch;
    private int previousSlot;
    private String previousPreviousBlockHash;
    private String previousPreviousDatabaseName;
    private int previousPreviousEpoch;
    private int previousPreviousSlot;
    private String previousPreviousPreviousBlockHash;
    private String previousPreviousPreviousDatabaseName;
    private int previousPreviousPreviousEpoch;
    private int previousPreviousPreviousSlot;
    /**
     * Integer keys iterate in ascending numeric order (epoch 2 before epoch 10), unlike String
     * keys where "10" sorts before "2"; firstKey and lastKey give the oldest and newest entries.
     */
    private ConcurrentSkipListMap<Integer, MainRecordBean> operationalRecord;
    /**
     * Ordered like operationalRecord, but the two maps are independent, so an epoch present in one
     * may be missing from the other unless callers fill both.
     */
    private ConcurrentSkipListMap<Integer, OneThirdRecord> oneThirdRecordMap;

    public String getBlockHash() {
        return blockHash;
    }

    public void setBlockHash(String blockHash) {
        this.blockHash = blockHash;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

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

    public boolean isSkippedState() {
        return skippedState;
    }

    public void setSkippedState(boolean skippedState) {
        this.skippedState = skippedState;
    }

    public boolean isFirstBlock() {
        return firstBlock;
    }

    public void setFirstBlock(boolean firstBlock) {
        this.firstBlock = firstBlock;
    }

    public long getCurrentStateTime() {
        return currentStateTime;
    }

    public void setCurrentStateTime(long currentStateTime) {
        this.currentStateTime = currentStateTime;
    }

    public long getWorldInitTime() {
        return worldInitTime;
    }

    public void setWorldInitTime(long worldInitTime) {
        this.worldInitTime = worldInitTime;
    }

    public BigInteger getChainWeight() {
        return chainWeight;
    }

    public void setChainWeight(BigInteger chainWeight) {
        this.chainWeight = chainWeight;
    }

    public BigInteger getCurrentEpochSlotWeight() {
        return currentEpochSlotWeight;
    }

    public void setCurrentEpochSlotWeight(BigInteger currentEpochSlotWeight) {
        this.currentEpochSlotWeight = currentEpochSlotWeight;
    }

    public BigInteger getNextEpochSlotWeight() {
        return nextEpochSlotWeight;
    }

    public void setNextEpochSlotWeight(BigInteger nextEpochSlotWeight) {
        this.nextEpochSlotWeight = nextEpochSlotWeight;
    }

    /**
     * Returns the live map, not a copy: puts and removes made through it change this state
     * directly.
     */
    public ConcurrentSkipListMap<String, TkmProposedKey> getProposedKeys() {
        return proposedKeys;
    }

    /**
     * Stores the given map itself, so changes the caller later makes to it show up here; a null
     * argument leaves the field null.
     */
    public void setProposedKeys(ConcurrentSkipListMap<String, TkmProposedKey> proposedKeys) {
        this.proposedKeys = proposedKeys;
    }

    public ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> getCurrentEpochSlotDistribution() {
        return currentEpochSlotDistribution;
    }

    public void setCurrentEpochSlotDistribution(ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> currentEpochSlotDistribution) {
        this.currentEpochSlotDistribution = currentEpochSlotDistribution;
    }

    public ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> getNextEpochSlotDistribution() {
        return nextEpochSlotDistribution;
    }

    public void setNextEpochSlotDistribution(ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> nextEpochSlotDistribution) {
        this.nextEpochSlotDistribution = nextEpochSlotDistribution;
    }

    public String getPreviousBlockHash() {
        return previousBlockHash;
    }

    public void setPreviousBlockHash(String previousBlockHash) {
        this.previousBlockHash = previousBlockHash;
    }

    public String getPreviousDatabaseName() {
        return previousDatabaseName;
    }

    public void setPreviousDatabaseName(String previousDatabaseName) {
        this.previousDatabaseName = previousDatabaseName;
    }

    public int getPreviousEpoch() {
        return previousEpoch;
    }

    public void setPreviousEpoch(int previousEpoch) {
        this.previousEpoch = previousEpoch;
    }

    public int getPreviousSlot() {
        return previousSlot;
    }

    public void setPreviousSlot(int previousSlot) {
        this.previousSlot = previousSlot;
    }

    public String getPreviousPreviousBlockHash() {
        return previousPreviousBlockHash;
    }

    public void setPreviousPreviousBlockHash(String previousPreviousBlockHash) {
        this.previousPreviousBlockHash = previousPreviousBlockHash;
    }

    public String getPreviousPreviousDatabaseName() {
        return previousPreviousDatabaseName;
    }

    public void setPreviousPreviousDatabaseName(String previousPreviousDatabaseName) {
        this.previousPreviousDatabaseName = previousPreviousDatabaseName;
    }

    public int getPreviousPreviousEpoch() {
        return previousPreviousEpoch;
    }

    public void setPreviousPreviousEpoch(int previousPreviousEpoch) {
        this.previousPreviousEpoch = previousPreviousEpoch;
    }

    public int getPreviousPreviousSlot() {
        return previousPreviousSlot;
    }

    public void setPreviousPreviousSlot(int previousPreviousSlot) {
        this.previousPreviousSlot = previousPreviousSlot;
    }

    public String getPreviousPreviousPreviousBlockHash() {
        return previousPreviousPreviousBlockHash;
    }

    public void setPreviousPreviousPreviousBlockHash(String previousPreviousPreviousBlockHash) {
        this.previousPreviousPreviousBlockHash = previousPreviousPreviousBlockHash;
    }

    public String getPreviousPreviousPreviousDatabaseName() {
        return previousPreviousPreviousDatabaseName;
    }

    public void setPreviousPreviousPreviousDatabaseName(String previousPreviousPreviousDatabaseName) {
        this.previousPreviousPreviousDatabaseName = previousPreviousPreviousDatabaseName;
    }

    public int getPreviousPreviousPreviousEpoch() {
        return previousPreviousPreviousEpoch;
    }

    public void setPreviousPreviousPreviousEpoch(int previousPreviousPreviousEpoch) {
        this.previousPreviousPreviousEpoch = previousPreviousPreviousEpoch;
    }

    public int getPreviousPreviousPreviousSlot() {
        return previousPreviousPreviousSlot;
    }

    public void setPreviousPreviousPreviousSlot(int previousPreviousPreviousSlot) {
        this.previousPreviousPreviousSlot = previousPreviousPreviousSlot;
    }

    /**
     * Returns the live map; because values are held by reference, changing a MainRecordBean taken
     * from it changes this state too.
     */
    public ConcurrentSkipListMap<Integer, MainRecordBean> getOperationalRecord() {
        return operationalRecord;
    }

    public void setOperationalRecord(ConcurrentSkipListMap<Integer, MainRecordBean> operationalRecord) {
        this.operationalRecord = operationalRecord;
    }

    public ConcurrentSkipListMap<Integer, OneThirdRecord> getOneThirdRecordMap() {
        return oneThirdRecordMap;
    }

    /**
     * Replaces the whole map at once; a reader that already holds the old map keeps seeing the old
     * entries.
     */
    public void setOneThirdRecordMap(ConcurrentSkipListMap<Integer, OneThirdRecord> oneThirdRecordMap) {
        this.oneThirdRecordMap = oneThirdRecordMap;
    }
}

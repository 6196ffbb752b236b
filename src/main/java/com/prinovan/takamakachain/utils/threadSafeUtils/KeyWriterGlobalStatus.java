/*
 * Plain mutable container for one slot's key-writer state: it computes and checks nothing, so each
 * field stays null or zero until a setter fills it. For each store it pairs a KeyWriterStatusBean,
 * which says which bucket files hold the records, with the matching in-memory bean that keeps
 * records under hex keys together with the hex and base64url mappers. The maps inside those beans
 * are ConcurrentSkipListMaps, but the fields here are plain, not volatile. A setter call is
 * therefore not made visible to other threads by this class itself.
 */
package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.block.TkmValidityBean;
import com.prinovan.takamakachain.transactions.IncludedTransactionBean;
import com.prinovan.takamakachain.transactions.fee.RewardBean;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The whole key-writer state of one slot: the status bean and the working (query) bean of every
 * store, the included transactions, the result of each transaction (keyed by its sith), the
 * fees collected, and where the slot sits in the chain.
 */
public class KeyWriterGlobalStatus {

    private long slotTime;
    /**
     * Epoch, slot, UID and block hash of the slot this state describes; the four previous* fields
     * hold the same values for the slot before it.
     */
    private int currentEpoch;
    private int currentSlot;
    private String currentUID;
    private String currentBlockHash;
    private int previousEpoch;
    private int previousSlot;
    private String previousUID;
    private String previousBlockHash;
    private IncludedTransactionBean includedTB;
    /**
     * Result of each transaction keyed by its sith; a concurrent sorted map, so parallel writers
     * are allowed and iteration is in key order.
     */
    private ConcurrentSkipListMap<String, TkmValidityBean> transactionValidity;
    /**
     * Fees collected in the slot.
     */
    private RewardBean reward;
    /**
     * One status bean per store, in the same order as the working beans below: statusBalance goes
     * with balance, statusStake with stake, and so on down to statusTRB with
     * keyWriterTransactionReferenceBean.
     */
    private KeyWriterStatusBean statusBalance;
    private KeyWriterStatusBean statusStake;
    private KeyWriterStatusBean statusStakeUndo;
    private KeyWriterStatusBean statusNodeManager;
    private KeyWriterStatusBean statusOverTheLimit;
    private KeyWriterStatusBean statusAcceptedBetBH;
    private KeyWriterStatusBean statusBlocks;
    private KeyWriterStatusBean statusTRB;
    /**
     * Working beans, one per store; each inherits the hex and base64url mappers from
     * KeyWriterAddressBean and keeps its records under hex keys.
     */
    private KeyWriterBalancesBean balance;
    private KeyWriterStakeBean stake;
    private KeyWriterStakeUndoBean stakeUndo;
    private KeyWriterNodeManagerBean nodeManager;
    private KeyWriterBalancesOverTheLimitBean overTheLimit;
    private KeyWriterAcceptedBetByHolderBean acceptedBetBH;
    private KeyWriterBlocksBean blocks;
    private KeyWriterTransactionReferenceBean keyWriterTransactionReferenceBean;

    public long getSlotTime() {
        return slotTime;
    }

    public void setSlotTime(long slotTime) {
        this.slotTime = slotTime;
    }

    public int getCurrentEpoch() {
        return currentEpoch;
    }

    public void setCurrentEpoch(int currentEpoch) {
        this.currentEpoch = currentEpoch;
    }

    public int getCurrentSlot() {
        return currentSlot;
    }

    public void setCurrentSlot(int currentSlot) {
        this.currentSlot = currentSlot;
    }

    public String getCurrentUID() {
        return currentUID;
    }

    public void setCurrentUID(String currentUID) {
        this.currentUID = currentUID;
    }

    public String getCurrentBlockHash() {
        return currentBlockHash;
    }

    public void setCurrentBlockHash(String currentBlockHash) {
        this.currentBlockHash = currentBlockHash;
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

    public String getPreviousUID() {
        return previousUID;
    }

    public void setPreviousUID(String previousUID) {
        this.previousUID = previousUID;
    }

    public void setPreviousBlockHash(String previousBlockHash) {
        this.previousBlockHash = previousBlockHash;
    }

    public IncludedTransactionBean getIncludedTB() {
        return includedTB;
    }

    public void setIncludedTB(IncludedTransactionBean includedTB) {
        this.includedTB = includedTB;
    }

    /**
     * The getters return the live map and beans, so changes made through them change this state
     * directly.
     */
    public ConcurrentSkipListMap<String, TkmValidityBean> getTransactionValidity() {
        return transactionValidity;
    }

    public void setTransactionValidity(ConcurrentSkipListMap<String, TkmValidityBean> transactionValidity) {
        this.transactionValidity = transactionValidity;
    }

    public RewardBean getReward() {
        return reward;
    }

    public void setReward(RewardBean reward) {
        this.reward = reward;
    }

    /**
     * A status bean tells where a store's records lie on disk, while the matching working bean
     * holds the records in memory.
     */
    public KeyWriterStatusBean getStatusBalance() {
        return statusBalance;
    }

    public void setStatusBalance(KeyWriterStatusBean statusBalance) {
        this.statusBalance = statusBalance;
    }

    public KeyWriterStatusBean getStatusStake() {
        return statusStake;
    }

    public void setStatusStake(KeyWriterStatusBean statusStake) {
        this.statusStake = statusStake;
    }

    public KeyWriterStatusBean getStatusStakeUndo() {
        return statusStakeUndo;
    }

    public void setStatusStakeUndo(KeyWriterStatusBean statusStakeUndo) {
        this.statusStakeUndo = statusStakeUndo;
    }

    public KeyWriterStatusBean getStatusNodeManager() {
        return statusNodeManager;
    }

    public void setStatusNodeManager(KeyWriterStatusBean statusNodeManager) {
        this.statusNodeManager = statusNodeManager;
    }

    public KeyWriterStatusBean getStatusOverTheLimit() {
        return statusOverTheLimit;
    }

    public void setStatusOverTheLimit(KeyWriterStatusBean statusOverTheLimit) {
        this.statusOverTheLimit = statusOverTheLimit;
    }

    public KeyWriterStatusBean getStatusAcceptedBetBH() {
        return statusAcceptedBetBH;
    }

    public void setStatusAcceptedBetBH(KeyWriterStatusBean statusAcceptedBetBH) {
        this.statusAcceptedBetBH = statusAcceptedBetBH;
    }

    public KeyWriterStatusBean getStatusBlocks() {
        return statusBlocks;
    }

    public void setStatusBlocks(KeyWriterStatusBean statusBlocks) {
        this.statusBlocks = statusBlocks;
    }

    public KeyWriterStatusBean getStatusTRB() {
        return statusTRB;
    }

    public void setStatusTRB(KeyWriterStatusBean statusTRB) {
        this.statusTRB = statusTRB;
    }

    /**
     * Setters keep the object passed in, so the caller and this holder share it afterward.
     */
    public KeyWriterBalancesBean getBalance() {
        return balance;
    }

    public void setBalance(KeyWriterBalancesBean balance) {
        this.balance = balance;
    }

    public KeyWriterStakeBean getStake() {
        return stake;
    }

    public void setStake(KeyWriterStakeBean stake) {
        this.stake = stake;
    }

    public KeyWriterStakeUndoBean getStakeUndo() {
        return stakeUndo;
    }

    public void setStakeUndo(KeyWriterStakeUndoBean stakeUndo) {
        this.stakeUndo = stakeUndo;
    }

    public KeyWriterNodeManagerBean getNodeManager() {
        return nodeManager;
    }

    public void setNodeManager(KeyWriterNodeManagerBean nodeManager) {
        this.nodeManager = nodeManager;
    }

    public KeyWriterBalancesOverTheLimitBean getOverTheLimit() {
        return overTheLimit;
    }

    public void setOverTheLimit(KeyWriterBalancesOverTheLimitBean overTheLimit) {
        this.overTheLimit = overTheLimit;
    }

    public KeyWriterAcceptedBetByHolderBean getAcceptedBetBH() {
        return acceptedBetBH;
    }

    public void setAcceptedBetBH(KeyWriterAcceptedBetByHolderBean acceptedBetBH) {
        this.acceptedBetBH = acceptedBetBH;
    }

    public KeyWriterBlocksBean getBlocks() {
        return blocks;
    }

    public void setBlocks(KeyWriterBlocksBean blocks) {
        this.blocks = blocks;
    }

    public KeyWriterTransactionReferenceBean getKeyWriterTransactionReferenceBean() {
        return keyWriterTransactionReferenceBean;
    }

    public void setKeyWriterTransactionReferenceBean(KeyWriterTransactionReferenceBean keyWriterTransactionReferenceBean) {
        this.keyWriterTransactionReferenceBean = keyWriterTransactionReferenceBean;
    }
}

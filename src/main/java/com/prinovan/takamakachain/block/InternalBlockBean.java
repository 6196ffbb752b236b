package com.prinovan.takamakachain.block;

import com.prinovan.takamakachain.transactions.TransactionBean;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * The content of a block, signed as the message of the block's TransactionBean: its
 * transactions, the signed pointer to the previous block (none in block zero), the coinbase, the
 * signed block hash, the keys proposed for future slots (name E%05dS%05d to public key) and the
 * payback list.
 */
public class InternalBlockBean {

    private ConcurrentSkipListSet<PrivateBlockTxBean> transactions = new ConcurrentSkipListSet<>();
    private TransactionBean previousBlock;
    private TransactionBean coinbase;
    private TransactionBean blockHash;
    private ConcurrentSkipListMap<String, String> forwardKeys;
    private ConcurrentSkipListMap<String, TkmRewardBean> rewardList;

    public ConcurrentSkipListSet<PrivateBlockTxBean> getTransactions() {
        return transactions;
    }

    public TransactionBean getPreviousBlock() {
        return previousBlock;
    }

    public void setPreviousBlock(TransactionBean previousBlock) {
        this.previousBlock = previousBlock;
    }

    public TransactionBean getCoinbase() {
        return coinbase;
    }

    public void setCoinbase(TransactionBean coinbase) {
        this.coinbase = coinbase;
    }

    public TransactionBean getBlockHash() {
        return blockHash;
    }

    public void setBlockHash(TransactionBean blockHash) {
        this.blockHash = blockHash;
    }

    public ConcurrentSkipListMap<String, String> getForwardKeys() {
        return forwardKeys;
    }

    public void setForwardKeys(ConcurrentSkipListMap<String, String> forwardKeys) {
        this.forwardKeys = forwardKeys;
    }

    public void setRewardList(ConcurrentSkipListMap<String, TkmRewardBean> rewardList) {
        this.rewardList = rewardList;
    }
}

package com.prinovan.takamakachain.block;

import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.transactions.TransactionBean;

/**
 * One transaction of a block: the signed transaction, its single inclusion hash and its outcome.
 * Ordered by the hash, so a block lists its transactions in the same order on every node.
 */
public class PrivateBlockTxBean implements Comparable<PrivateBlockTxBean> {

    private String singleInclusionTransactionHash;
    private TransactionBean tb;
    private KeyContexts.InternalBlockTransactionState transactionValidity;

    public String getSingleInclusionTransactionHash() {
        return singleInclusionTransactionHash;
    }

    public void setSingleInclusionTransactionHash(String singleInclusionTransactionHash) {
        this.singleInclusionTransactionHash = singleInclusionTransactionHash;
    }

    public TransactionBean getTb() {
        return tb;
    }

    public void setTb(TransactionBean tb) {
        this.tb = tb;
    }

    public KeyContexts.InternalBlockTransactionState getTransactionValidity() {
        return transactionValidity;
    }

    public void setTransactionValidity(KeyContexts.InternalBlockTransactionState transactionValidity) {
        this.transactionValidity = transactionValidity;
    }

    @Override
    public int compareTo(PrivateBlockTxBean other) {
        return singleInclusionTransactionHash.compareTo(other.singleInclusionTransactionHash);
    }
}

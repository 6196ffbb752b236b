package com.prinovan.takamakachain.transactions;

import com.prinovan.takamakachain.globalContext.KeyContexts.TransactionQueryType;

import java.io.Serializable;

/**
 * One message of the peer sync, sent Java-serialized over its own connection. The parts are
 * signed transactions in JSON: the state pointer (the asking node's request, signed by its node
 * key), the previous block and block hash transactions of the block found, and the block itself.
 */
public class TransactionQueryBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private TransactionQueryType transactionQueryType;
    private String statePointerGSON;
    private String previousBlockGSON;
    private String blockHashGSON;
    private String blockGSON;

    public TransactionQueryType getTransactionQueryType() {
        return transactionQueryType;
    }

    public void setTransactionQueryType(TransactionQueryType transactionQueryType) {
        this.transactionQueryType = transactionQueryType;
    }

    public String getStatePointerGSON() {
        return statePointerGSON;
    }

    public void setStatePointerGSON(String statePointerGSON) {
        this.statePointerGSON = statePointerGSON;
    }

    public String getPreviousBlockGSON() {
        return previousBlockGSON;
    }

    public void setPreviousBlockGSON(String previousBlockGSON) {
        this.previousBlockGSON = previousBlockGSON;
    }

    public String getBlockHashGSON() {
        return blockHashGSON;
    }

    public void setBlockHashGSON(String blockHashGSON) {
        this.blockHashGSON = blockHashGSON;
    }

    public String getBlockGSON() {
        return blockGSON;
    }

    public void setBlockGSON(String blockGSON) {
        this.blockGSON = blockGSON;
    }
}

package com.prinovan.takamaka.replica.data;

import com.prinovan.takamakachain.globalContext.KeyContexts;

/**
 * The Elasticsearch document of one transaction of a block. It is written as JSON, so its field
 * names are the names that the searches use (from, to, message, transactionHash, SITH,
 * transactionType, notBefore in epoch milliseconds). Epoch and slot are absent for a transaction
 * that names none.
 */
public class TransactionCacheBean {

    private final String SITH;
    private final boolean isValid;
    private final String from;
    private final String to;
    private final String message;
    private final Long notBefore;
    private final String redValue;
    private final String greenValue;
    private final KeyContexts.TransactionType transactionType;
    private final String transactionHash;
    private final Integer epoch;
    private final Integer slot;

    public TransactionCacheBean(String SITH, boolean isValid, String from, String to, String message, Long notBefore, String redValue, String greenValue, KeyContexts.TransactionType transactionType, String transactionHash, Integer epoch, Integer slot) {
        this.SITH = SITH;
        this.isValid = isValid;
        this.from = from;
        this.to = to;
        this.message = message;
        this.notBefore = notBefore;
        this.redValue = redValue;
        this.greenValue = greenValue;
        this.transactionType = transactionType;
        this.transactionHash = transactionHash;
        this.epoch = epoch;
        this.slot = slot;
    }
}

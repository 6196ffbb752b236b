/*
 * Holds the content of one transaction before it is signed. BuilderITB fills every field through
 * the setters and only then hashes the JSON of the bean and stores it with setTransactionHash, so
 * the hash must be set last: a field changed afterwards is not reflected in the stored hash.
 */
package com.prinovan.takamakachain.transactions;

import com.prinovan.takamakachain.globalContext.KeyContexts;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.Date;

/**
 * The content of a transaction, before it is signed. Built by BuilderITB.
 */
public class InternalTransactionBean implements Serializable {

    /**
     * Java serialization compares this value when reading a bean back, so changing it stops
     * earlier serialized beans from loading.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null for declaration and coinBase transactions, where the signer's address is used.
     */
    private String from;
    /**
     * Null for stake undo, register and deregister transactions.
     */
    private String to;
    /**
     * Carries the amount of a stake, whose red value stays null.
     */
    private BigInteger greenValue;
    private BigInteger redValue;
    /**
     * Block hash and state pointer transactions keep the block hash here.
     */
    private String message;
    private Date notBefore;
    private KeyContexts.TransactionType transactionType;
    /**
     * Epoch and slot stay null unless the transaction is tied to a slot, as block hash, coinBase,
     * state pointer and dated pay transactions are.
     */
    private Integer epoch;
    private Integer slot;
    private String transactionHash;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public BigInteger getGreenValue() {
        return greenValue;
    }

    public void setGreenValue(BigInteger greenValue) {
        this.greenValue = greenValue;
    }

    public BigInteger getRedValue() {
        return redValue;
    }

    public void setRedValue(BigInteger redValue) {
        this.redValue = redValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }

    public KeyContexts.TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(KeyContexts.TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public Integer getEpoch() {
        return epoch;
    }

    public void setEpoch(Integer epoch) {
        this.epoch = epoch;
    }

    public Integer getSlot() {
        return slot;
    }

    public void setSlot(Integer slot) {
        this.slot = slot;
    }

    /**
     * The hash of the transaction's content, signature left out: the same content gives the same
     * hash on every node.
     */
    public String getTransactionHash() {
        return transactionHash;
    }

    public void setTransactionHash(String transactionHash) {
        this.transactionHash = transactionHash;
    }
}

/*
 * Holds a received transaction with the outcome of TkmWallet's check and its single-inclusion hash
 * (sith). The accessors read through to the inner transaction or the signed bean. Ordering,
 * equality and hashing use only the sith, so two boxes with the same sith are one element in
 * sorted sets and hash maps whatever else differs.
 */
package com.prinovan.takamakachain.wallet;

import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.transactions.InternalTransactionBean;
import com.prinovan.takamakachain.transactions.TransactionBean;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.Date;

/**
 * A received transaction with the result of its check. Made by TkmWallet.verifyTransactionIntegrity;
 * when the check fails, isValid() is false and the decoded parts may be null.
 */
public class TransactionBox implements Serializable, Comparable<TransactionBox> {

    private static final long serialVersionUID = 1L;

    private final String transactionJson;
    private final TransactionBean tb;
    private final InternalTransactionBean itb;
    private final boolean valid;
    private final String singleInclusionTransactionHash;

    /**
     * Package-private, so boxes are made inside the wallet package, by TkmWallet.box, which never
     * passes a null itb.
     */
    TransactionBox(String transactionJson, TransactionBean tb, InternalTransactionBean itb, boolean valid, String singleInclusionTransactionHash) {
        this.transactionJson = transactionJson;
        this.tb = tb;
        this.itb = itb;
        this.valid = valid;
        this.singleInclusionTransactionHash = singleInclusionTransactionHash;
    }

    /**
     * Fixed at construction; a box is never checked again.
     */
    public boolean isValid() {
        return valid;
    }

    public String getTransactionJson() {
        return transactionJson;
    }

    public TransactionBean getTb() {
        return tb;
    }

    public InternalTransactionBean getItb() {
        return itb;
    }

    /**
     * The hash (base64url) that names this transaction: no block may include it twice.
     */
    public String getSingleInclusionTransactionHash() {
        return singleInclusionTransactionHash;
    }

    public String sith() {
        return singleInclusionTransactionHash;
    }

    public KeyContexts.TransactionType type() {
        // These read itb; after a failed decode it is an empty bean, so they read from that.
        return itb.getTransactionType();
    }

    public String from() {
        return itb.getFrom();
    }

    public String to() {
        return itb.getTo();
    }

    public BigInteger greenValue() {
        return itb.getGreenValue();
    }

    public BigInteger redValue() {
        return itb.getRedValue();
    }

    public Date notBeforeDate() {
        return itb.getNotBefore();
    }

    public long notBeforeUNIX() {
        // Needs a not-before date; every valid box has one, because box requires it for validity.
        return itb.getNotBefore().getTime();
    }

    public Integer epoch() {
        return itb.getEpoch();
    }

    public Integer slot() {
        return itb.getSlot();
    }

    public String messageInternalTB() {
        return itb.getMessage();
    }

    public String transactionHash() {
        return itb.getTransactionHash();
    }

    /**
     * The signer's address.
     */
    public String publicKey() {
        // Needs a signed bean; tb is null when the JSON did not parse.
        return tb.getPublicKey();
    }

    @Override
    public int compareTo(TransactionBox other) {
        // Lexicographic on the sith strings; both boxes need a non-null sith.
        return singleInclusionTransactionHash.compareTo(other.singleInclusionTransactionHash);
    }

    @Override
    public boolean equals(Object other) {
        // Agrees with compareTo: equal exactly when the sith strings are equal.
        return other instanceof TransactionBox && compareTo((TransactionBox) other) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes the same string that equals compares, keeping the two consistent.
        return singleInclusionTransactionHash.hashCode();
    }
}

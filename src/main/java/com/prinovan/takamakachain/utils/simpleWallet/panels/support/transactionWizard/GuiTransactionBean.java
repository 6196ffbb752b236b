/*
 * Mutable holder for the transaction the wallet screens build together. It has plain getters and
 * setters with no checks, so every field except the type stays null until set. The payment form
 * reads the type for its title, then stores the receiver, the amount and the finished box here
 * before posting it.
 */
package com.prinovan.takamakachain.utils.simpleWallet.panels.support.transactionWizard;

import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.wallet.TransactionBox;
import java.math.BigInteger;

/**
 * The transaction that the wallet screens are putting together: its type, receiver, amount and,
 * once signed, the transaction itself.
 */
public class GuiTransactionBean {

    /**
     * Starts as PAY, so the type is non-null unless a caller sets null.
     */
    private KeyContexts.TransactionType transactionType = KeyContexts.TransactionType.PAY;
    private String to;
    /**
     * Amount in the smallest unit, already multiplied by the decimal shift the payment form
     * applies, not in TKG.
     */
    private BigInteger greenValue;
    private TransactionBox tbox;

    public KeyContexts.TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(KeyContexts.TransactionType transactionType) {
        this.transactionType = transactionType;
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

    public TransactionBox getTbox() {
        return tbox;
    }

    public void setTbox(TransactionBox tbox) {
        this.tbox = tbox;
    }
}

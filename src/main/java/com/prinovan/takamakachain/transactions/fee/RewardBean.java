/*
 * Collects the red and green amounts paid as fees. TransactionFeeCalculator sets both amounts for
 * one payment, and addGreen and addRed add up several payments.
 */
package com.prinovan.takamakachain.transactions.fee;

import java.math.BigInteger;

/**
 * Green and red amounts collected as fees.
 */
public class RewardBean {

    /**
     * Both amounts start at zero, so add works on a fresh bean.
     */
    private BigInteger greenValue = BigInteger.ZERO;
    private BigInteger redValue = BigInteger.ZERO;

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

    /**
     * This method is synchronized so that two threads adding at once both count.
     */
    public synchronized void addGreen(BigInteger green) {
        greenValue = greenValue.add(green);
    }

    public synchronized void addRed(BigInteger red) {
        redValue = redValue.add(red);
    }
}

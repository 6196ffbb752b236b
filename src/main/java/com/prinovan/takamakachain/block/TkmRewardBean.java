/*
 * Keeps one address's entry in a block reward as mutable values. The constructor sets all six
 * fields, and the setters then change the amounts and the penalty slots one by one.
 */
package com.prinovan.takamakachain.block;

import java.math.BigInteger;

/**
 * The payback of one address in a block's reward list: the amounts credited to it and the frozen
 * fees and penalty slots it takes on.
 */
public class TkmRewardBean {

    /**
     * Base64-URL address of the rewarded account; it has no setter, so only the constructor sets
     * it.
     */
    private String url64Addr;
    private BigInteger greenValue;
    private BigInteger redValue;
    private BigInteger frozenFeeGreen;
    private BigInteger frozenFeeRed;
    /**
     * Number of penalty slots charged to this address, kept apart from the frozen amounts above.
     */
    private int penaltySlots;

    public TkmRewardBean(String url64Addr, BigInteger greenValue, BigInteger redValue, BigInteger frozenFeeGreen, BigInteger frozenFeeRed, int penaltySlots) {
        this.url64Addr = url64Addr;
        this.greenValue = greenValue;
        this.redValue = redValue;
        this.frozenFeeGreen = frozenFeeGreen;
        this.frozenFeeRed = frozenFeeRed;
        this.penaltySlots = penaltySlots;
    }

    public String getUrl64Addr() {
        return url64Addr;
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

    public BigInteger getFrozenFeeGreen() {
        return frozenFeeGreen;
    }

    public void setFrozenFeeGreen(BigInteger frozenFeeGreen) {
        this.frozenFeeGreen = frozenFeeGreen;
    }

    public BigInteger getFrozenFeeRed() {
        return frozenFeeRed;
    }

    public void setFrozenFeeRed(BigInteger frozenFeeRed) {
        this.frozenFeeRed = frozenFeeRed;
    }

    public int getPenaltySlots() {
        return penaltySlots;
    }

    public void setPenaltySlots(int penaltySlots) {
        this.penaltySlots = penaltySlots;
    }
}

package com.prinovan.takamakachain.block;

import com.prinovan.takamakachain.transactions.fee.FeeBean;
import java.math.BigInteger;

/**
 * The outcome of one transaction in a slot: whether it is valid, whether it goes into the block
 * (a transaction can be included and still invalid, when it pays its fee but fails), the reason
 * and the fee it paid.
 */
public class TkmValidityBean {

    private String sith;
    private boolean valid;
    private boolean included;
    private String error;
    private BigInteger cpu = BigInteger.ZERO;
    private BigInteger memory = BigInteger.ZERO;
    private BigInteger disk = BigInteger.ZERO;

    public void updateValues(String sith, boolean valid, boolean included, String error, FeeBean fee) {
        updateValues(sith, valid, included, error, fee.getCpu(), fee.getMemory(), fee.getDisk());
    }

    public void updateValues(String sith, boolean valid, boolean included, String error, BigInteger cpu, BigInteger memory, BigInteger disk) {
        this.sith = sith;
        this.valid = valid;
        this.included = included;
        this.error = error;
        this.cpu = cpu;
        this.memory = memory;
        this.disk = disk;
    }

    public String getSith() {
        return sith;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isIncluded() {
        return included;
    }

    public String getError() {
        return error;
    }
}

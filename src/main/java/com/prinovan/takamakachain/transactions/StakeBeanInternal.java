package com.prinovan.takamakachain.transactions;

import com.prinovan.takamakachain.wallet.TransactionBox;
import java.math.BigInteger;

/**
 * One bet: the stake transaction's sith, the address staked on, the green amount and the
 * transaction's notBefore in milliseconds. Bets are ordered by sith.
 */
public class StakeBeanInternal implements Comparable<StakeBeanInternal> {

    private final String sith;
    private final String toAddress;
    private final BigInteger value;
    private final long stakeDate;

    public StakeBeanInternal(String sith, String toAddress, BigInteger value, long stakeDate) {
        this.sith = sith;
        this.toAddress = toAddress;
        this.value = value;
        this.stakeDate = stakeDate;
    }

    public StakeBeanInternal(TransactionBox tbox) {
        this(tbox.sith(), tbox.to(), tbox.greenValue(), tbox.notBeforeUNIX());
    }

    public String getSith() {
        return sith;
    }

    public String getToAddress() {
        return toAddress;
    }

    public BigInteger getValue() {
        return value;
    }

    public long getStakeDate() {
        return stakeDate;
    }

    @Override
    public int compareTo(StakeBeanInternal other) {
        return sith.compareTo(other.sith);
    }
}

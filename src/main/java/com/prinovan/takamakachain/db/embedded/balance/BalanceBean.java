/*
 * Holds an address's balance and penalty state as mutable BigInteger and int values. The generator
 * sith and the address have no setters, so only construction sets them. Equality and hashing cover
 * all seven fields alike.
 */
package com.prinovan.takamakachain.db.embedded.balance;

import java.math.BigInteger;
import java.util.Objects;

/**
 * The balance of an address: spendable green and red amounts, and the amounts frozen as a
 * penalty with the number of penalty slots still to serve. The generator sith names the
 * transaction (or the slot) that first gave the address a balance.
 */
public class BalanceBean {

    /**
     * Read only by equals and hashCode here; it has no getter.
     */
    private String generatorSith;
    private String address;
    private BigInteger greenBalance;
    private BigInteger redBalance;
    private BigInteger greenPenalty;
    private BigInteger redPenalty;
    private int penaltySlots;

    /**
     * A balance with no penalty.
     */
    public BalanceBean(String generatorSith, String address, BigInteger greenBalance, BigInteger redBalance) {
        // Delegates with zero green and red penalty and zero penalty slots.
        this(generatorSith, address, greenBalance, redBalance, BigInteger.ZERO, BigInteger.ZERO, 0);
    }

    public BalanceBean(String generatorSith, String address, BigInteger greenBalance, BigInteger redBalance,
            BigInteger greenPenalty, BigInteger redPenalty, int penaltySlots) {
        this.generatorSith = generatorSith;
        this.address = address;
        this.greenBalance = greenBalance;
        this.redBalance = redBalance;
        this.greenPenalty = greenPenalty;
        this.redPenalty = redPenalty;
        this.penaltySlots = penaltySlots;
    }

    public String getAddress() {
        return address;
    }

    public BigInteger getGreenBalance() {
        return greenBalance;
    }

    public void setGreenBalance(BigInteger greenBalance) {
        this.greenBalance = greenBalance;
    }

    public BigInteger getRedBalance() {
        return redBalance;
    }

    public void setRedBalance(BigInteger redBalance) {
        this.redBalance = redBalance;
    }

    public BigInteger getGreenPenalty() {
        return greenPenalty;
    }

    public void setGreenPenalty(BigInteger greenPenalty) {
        this.greenPenalty = greenPenalty;
    }

    public BigInteger getRedPenalty() {
        return redPenalty;
    }

    public void setRedPenalty(BigInteger redPenalty) {
        this.redPenalty = redPenalty;
    }

    public int getPenaltySlots() {
        return penaltySlots;
    }

    public void setPenaltySlots(int penaltySlots) {
        this.penaltySlots = penaltySlots;
    }

    @Override
    public boolean equals(Object obj) {
        // Also returns false for null, since instanceof fails on null.
        if (!(obj instanceof BalanceBean)) {
            return false;
        }
        BalanceBean other = (BalanceBean) obj;
        // Compares amounts with BigInteger.equals through Objects.equals, so two null fields count
        // as equal.
        return penaltySlots == other.penaltySlots
                && Objects.equals(generatorSith, other.generatorSith)
                && Objects.equals(address, other.address)
                && Objects.equals(greenBalance, other.greenBalance)
                && Objects.equals(redBalance, other.redBalance)
                && Objects.equals(greenPenalty, other.greenPenalty)
                && Objects.equals(redPenalty, other.redPenalty);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields equals compares, so equal beans hash alike. Any setter call
        // changes the hash, so a bean must not be changed while it sits in a hash-based
        // collection.
        return Objects.hash(generatorSith, address, greenBalance, redBalance, greenPenalty, redPenalty, penaltySlots);
    }
}

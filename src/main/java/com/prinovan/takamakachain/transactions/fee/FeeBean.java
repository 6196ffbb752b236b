/*
 * Holds the cpu, memory and disk parts of a fee, which TransactionFeeCalculator fills and sums.
 */
package com.prinovan.takamakachain.transactions.fee;

import java.math.BigInteger;

/**
 * The three parts of a transaction's fee, in the smallest units.
 */
public class FeeBean {

    private final BigInteger cpu;
    private final BigInteger memory;
    private final BigInteger disk;

    /**
     * For example, a 300-byte message at 100 per byte gives a memory part of 30000.
     */
    public FeeBean(BigInteger cpu, BigInteger memory, BigInteger disk) {
        this.cpu = cpu;
        this.memory = memory;
        this.disk = disk;
    }

    public BigInteger getCpu() {
        return cpu;
    }

    public BigInteger getMemory() {
        return memory;
    }

    public BigInteger getDisk() {
        return disk;
    }
}

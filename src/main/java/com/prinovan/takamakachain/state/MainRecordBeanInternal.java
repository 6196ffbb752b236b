/*
 * Holds one main node's earnings for an epoch as two matching groups of amounts, one for its
 * stakeholders and one for the node itself, plus a count of penalty slots. Each group has a
 * coinbase, a green fee, a red fee, and the green and red fees frozen. The class does no
 * arithmetic. Callers fill it either through the full constructor, or through the empty
 * constructor and then the setters, and read the amounts back through the getters.
 */
package com.prinovan.takamakachain.state;

import java.math.BigInteger;

/**
 * What a main node's blocks earned in an epoch, split between the holders (80%) and the node
 * (20%): coinbase, fees, and the fees frozen by a penalty, with the penalty slots.
 */
public class MainRecordBeanInternal {

    /**
     * Identifies the main node whose blocks earned the amounts below.
     */
    private String mainUrl64Addr;
    /**
     * Holder-side amounts: each has a node-side counterpart, from nodeCoinbase onwards, in the
     * same order.
     */
    private BigInteger holderCoinbase;
    private BigInteger holderGreenFee;
    /**
     * A frozen amount is kept apart from the ordinary fee of the same colour, and nothing here
     * adds the two together.
     */
    private BigInteger holderGreenFrozenFee;
    private BigInteger holderRedFee;
    private BigInteger holderRedFrozenFee;
    private BigInteger nodeCoinbase;
    private BigInteger nodeGreenFee;
    private BigInteger nodeGreenFrozenFee;
    private BigInteger nodeRedFee;
    private BigInteger nodeRedFrozenFee;
    /**
     * Counts slots, not tokens, and stays 0 when the empty constructor is used.
     */
    private int penaltySlots;

    /**
     * Leaves every BigInteger field null and penaltySlots at 0. Until the amounts are set, the
     * getters return null, and any arithmetic on their results fails.
     */
    public MainRecordBeanInternal() {
    }

    /**
     * Takes the amounts in field order, holder group first, then node group. All ten are
     * BigInteger, so swapping two of them still compiles. Values are stored as given, with no null
     * or sign check. Sharing them with the caller is harmless because BigInteger is immutable.
     */
    public MainRecordBeanInternal(String mainUrl64Addr,
            BigInteger holderCoinbase,
            BigInteger holderGreenFee,
            BigInteger holderGreenFrozenFee,
            BigInteger holderRedFee,
            BigInteger holderRedFrozenFee,
            BigInteger nodeCoinbase,
            BigInteger nodeGreenFee,
            BigInteger nodeGreenFrozenFee,
            BigInteger nodeRedFee,
            BigInteger nodeRedFrozenFee,
            int penaltySlots) {
        this.mainUrl64Addr = mainUrl64Addr;
        this.holderCoinbase = holderCoinbase;
        this.holderGreenFee = holderGreenFee;
        this.holderGreenFrozenFee = holderGreenFrozenFee;
        this.holderRedFee = holderRedFee;
        this.holderRedFrozenFee = holderRedFrozenFee;
        this.nodeCoinbase = nodeCoinbase;
        this.nodeGreenFee = nodeGreenFee;
        this.nodeGreenFrozenFee = nodeGreenFrozenFee;
        this.nodeRedFee = nodeRedFee;
        this.nodeRedFrozenFee = nodeRedFrozenFee;
        this.penaltySlots = penaltySlots;
    }

    public void setMainUrl64Addr(String mainUrl64Addr) {
        this.mainUrl64Addr = mainUrl64Addr;
    }

    public BigInteger getHolderCoinbase() {
        return holderCoinbase;
    }

    public void setHolderCoinbase(BigInteger holderCoinbase) {
        this.holderCoinbase = holderCoinbase;
    }

    public BigInteger getHolderGreenFee() {
        return holderGreenFee;
    }

    public void setHolderGreenFee(BigInteger holderGreenFee) {
        this.holderGreenFee = holderGreenFee;
    }

    public BigInteger getHolderGreenFrozenFee() {
        return holderGreenFrozenFee;
    }

    public void setHolderGreenFrozenFee(BigInteger holderGreenFrozenFee) {
        this.holderGreenFrozenFee = holderGreenFrozenFee;
    }

    public BigInteger getHolderRedFee() {
        return holderRedFee;
    }

    public void setHolderRedFee(BigInteger holderRedFee) {
        this.holderRedFee = holderRedFee;
    }

    public BigInteger getHolderRedFrozenFee() {
        return holderRedFrozenFee;
    }

    public void setHolderRedFrozenFee(BigInteger holderRedFrozenFee) {
        this.holderRedFrozenFee = holderRedFrozenFee;
    }

    public BigInteger getNodeCoinbase() {
        return nodeCoinbase;
    }

    public void setNodeCoinbase(BigInteger nodeCoinbase) {
        this.nodeCoinbase = nodeCoinbase;
    }

    public BigInteger getNodeGreenFee() {
        return nodeGreenFee;
    }

    public void setNodeGreenFee(BigInteger nodeGreenFee) {
        this.nodeGreenFee = nodeGreenFee;
    }

    public BigInteger getNodeGreenFrozenFee() {
        return nodeGreenFrozenFee;
    }

    public void setNodeGreenFrozenFee(BigInteger nodeGreenFrozenFee) {
        this.nodeGreenFrozenFee = nodeGreenFrozenFee;
    }

    public BigInteger getNodeRedFee() {
        return nodeRedFee;
    }

    public void setNodeRedFee(BigInteger nodeRedFee) {
        this.nodeRedFee = nodeRedFee;
    }

    public BigInteger getNodeRedFrozenFee() {
        return nodeRedFrozenFee;
    }

    public void setNodeRedFrozenFee(BigInteger nodeRedFrozenFee) {
        this.nodeRedFrozenFee = nodeRedFrozenFee;
    }

    /**
     * Returns the stored count as is; nothing in this class ties it to the fee fields.
     */
    public int getPenaltySlots() {
        return penaltySlots;
    }

    /**
     * Accepts any int, including negative values, since there is no range check.
     */
    public void setPenaltySlots(int penaltySlots) {
        this.penaltySlots = penaltySlots;
    }
}

package com.prinovan.takamakachain.utils.acceptedBet;

import java.math.BigInteger;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * What one address (a holder, or a main node) has at stake on each main node: main address to
 * amount. isMain tells whether the address is itself a main node.
 */
public class HolderStakesByTargetBean {

    private Boolean isMain;
    private String holderAddressHex;
    private String holderAddressUrl64;
    private ConcurrentSkipListMap<String, BigInteger> terminalBetsByTarget;

    public Boolean IsMain() {
        return isMain;
    }

    public void setIsMain(Boolean isMain) {
        this.isMain = isMain;
    }

    public void setHolderAddressHex(String holderAddressHex) {
        this.holderAddressHex = holderAddressHex;
    }

    public String getHolderAddressUrl64() {
        return holderAddressUrl64;
    }

    public void setHolderAddressUrl64(String holderAddressUrl64) {
        this.holderAddressUrl64 = holderAddressUrl64;
    }

    public ConcurrentSkipListMap<String, BigInteger> getTerminalBetsByTarget() {
        return terminalBetsByTarget;
    }

    public void setTerminalBetsByTarget(ConcurrentSkipListMap<String, BigInteger> terminalBetsByTarget) {
        this.terminalBetsByTarget = terminalBetsByTarget;
    }
}

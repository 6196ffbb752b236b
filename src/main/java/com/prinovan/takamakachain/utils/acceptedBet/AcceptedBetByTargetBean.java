/*
 * Holds one target's accepted bets, holder address to amount, in a sorted concurrent map. It
 * defines no equals, hashCode or ordering, so beans compare by identity.
 */
package com.prinovan.takamakachain.utils.acceptedBet;

import java.math.BigInteger;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The accepted bets placed on one target: holder address to amount.
 */
public class AcceptedBetByTargetBean {

    private String targetUrl64Addr;
    private ConcurrentSkipListMap<String, BigInteger> acceptedBet;

    public String getTargetUrl64Addr() {
        return targetUrl64Addr;
    }

    public void setTargetUrl64Addr(String targetUrl64Addr) {
        this.targetUrl64Addr = targetUrl64Addr;
    }

    public ConcurrentSkipListMap<String, BigInteger> getAcceptedBet() {
        return acceptedBet;
    }

    /**
     * The map is stored as given, so the caller and the bean share one map.
     */
    public void setAcceptedBet(ConcurrentSkipListMap<String, BigInteger> acceptedBet) {
        this.acceptedBet = acceptedBet;
    }
}

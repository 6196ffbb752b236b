/*
 * Holds one holder's covered bets as a sorted map from target address to amount. Ordering uses
 * only the holder address, while equality also compares the bets, so two beans for one holder with
 * different bets compare as 0 yet are not equal, and a sorted set keeps just one of them.
 */
package com.prinovan.takamakachain.utils.acceptedBet;

import java.math.BigInteger;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The bets of one holder that its balance covers: target address to covered amount. Beans are
 * ordered by holder address.
 */
public class AcceptedBetByHolderBean implements Comparable<AcceptedBetByHolderBean> {

    private String holderAddressURL64;
    private ConcurrentSkipListMap<String, BigInteger> coveredBets;

    public String getHolderAddressURL64() {
        return holderAddressURL64;
    }

    public void setHolderAddressURL64(String holderAddressURL64) {
        this.holderAddressURL64 = holderAddressURL64;
    }

    public ConcurrentSkipListMap<String, BigInteger> getCoveredBets() {
        return coveredBets;
    }

    public void setCoveredBets(ConcurrentSkipListMap<String, BigInteger> coveredBets) {
        this.coveredBets = coveredBets;
    }

    @Override
    public int compareTo(AcceptedBetByHolderBean other) {
        // A bean with a null holder address throws NullPointerException here, on either side.
        return holderAddressURL64.compareTo(other.holderAddressURL64);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AcceptedBetByHolderBean)) {
            return false;
        }
        AcceptedBetByHolderBean other = (AcceptedBetByHolderBean) obj;
        // Map equality compares entries, so two separate maps holding the same targets and amounts
        // count as equal.
        return Objects.equals(holderAddressURL64, other.holderAddressURL64)
                && Objects.equals(coveredBets, other.coveredBets);
    }

    @Override
    public int hashCode() {
        // The hash follows the map's contents, so a bean changed while inside a hash set or map
        // can no longer be found there.
        return Objects.hash(holderAddressURL64, coveredBets);
    }
}

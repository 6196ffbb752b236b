package com.prinovan.takamakachain.utils.vrf;

import java.math.BigInteger;

/**
 * The stake that weighs a node in the slot distribution.
 */
public class NodeStakeBean {

    private String publicKey;
    private BigInteger stake;

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public BigInteger getStake() {
        return stake;
    }

    public void setStake(BigInteger stake) {
        this.stake = stake;
    }
}

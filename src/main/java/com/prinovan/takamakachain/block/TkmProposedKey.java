package com.prinovan.takamakachain.block;

/**
 * A key proposed for a future slot: the slot's name (E%05dS%05d), the public key that will sign
 * that slot's block and the key of the node that proposed it. keyUid names the private part on
 * this node's disk; it is null for keys proposed by other nodes.
 */
public class TkmProposedKey implements Comparable<TkmProposedKey> {

    private String proposedKeyName;
    private String keyUid;
    private String blockPublicKey;
    private String nodePublicKey;

    public TkmProposedKey(String proposedKeyName, String keyUid, String blockPublicKey, String nodePublicKey) {
        this.proposedKeyName = proposedKeyName;
        this.keyUid = keyUid;
        this.blockPublicKey = blockPublicKey;
        this.nodePublicKey = nodePublicKey;
    }

    public String getProposedKeyName() {
        return proposedKeyName;
    }

    public String getKeyUid() {
        return keyUid;
    }

    public String getBlockPublicKey() {
        return blockPublicKey;
    }

    public String getNodePublicKey() {
        return nodePublicKey;
    }

    @Override
    public int compareTo(TkmProposedKey other) {
        return proposedKeyName.compareTo(other.proposedKeyName);
    }
}

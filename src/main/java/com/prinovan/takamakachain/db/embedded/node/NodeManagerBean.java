package com.prinovan.takamakachain.db.embedded.node;

import com.prinovan.takamakachain.globalContext.KeyContexts;
import java.util.List;
import java.util.Objects;

/**
 * The registration of a node: its address, whether it is a main or an overflow node, and the hex
 * addresses of the nodes linked to it (a main's overflows, an overflow's main).
 */
public class NodeManagerBean {

    private String publicKey;
    private KeyContexts.AddressType type;
    private List<String> hashLinkedNode;

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public KeyContexts.AddressType getType() {
        return type;
    }

    public void setType(KeyContexts.AddressType type) {
        this.type = type;
    }

    public List<String> getHashLinkedNode() {
        return hashLinkedNode;
    }

    public void setHashLinkedNode(List<String> hashLinkedNode) {
        this.hashLinkedNode = hashLinkedNode;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NodeManagerBean)) {
            return false;
        }
        NodeManagerBean other = (NodeManagerBean) obj;
        return Objects.equals(publicKey, other.publicKey)
                && type == other.type
                && Objects.equals(hashLinkedNode, other.hashLinkedNode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(publicKey, type, hashLinkedNode);
    }
}

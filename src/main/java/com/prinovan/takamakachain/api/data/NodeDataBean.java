package com.prinovan.takamakachain.api.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A node as the REST API lists it: address, a short form of it, its type and the hex addresses of
 * the nodes linked to it. Beans are ordered by address.
 */
public class NodeDataBean implements Comparable<NodeDataBean> {

    private String address;
    private String shortAddress;
    private String type;
    private final List<String> linkedNodes = new ArrayList<>();

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setShortAddress(String shortAddress) {
        this.shortAddress = shortAddress;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getLinkedNodes() {
        return linkedNodes;
    }

    @Override
    public int compareTo(NodeDataBean other) {
        return address.compareTo(other.address);
    }
}

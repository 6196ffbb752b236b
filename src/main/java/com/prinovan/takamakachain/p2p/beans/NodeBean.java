package com.prinovan.takamakachain.p2p.beans;

/**
 * A peer of the cluster: its host, its cluster port and the port of its peer-sync listener.
 * Ordered by host, then cluster port.
 */
public class NodeBean implements Comparable<NodeBean> {

    private final String ip;
    private final int hzPort;
    private final Integer syncPort;

    public NodeBean(String ip, int hzPort, Integer syncPort) {
        this.ip = ip;
        this.hzPort = hzPort;
        this.syncPort = syncPort;
    }

    public String getIp() {
        return ip;
    }

    public int getSyncPort() {
        return syncPort;
    }

    @Override
    public int compareTo(NodeBean other) {
        int byIp = ip.compareTo(other.ip);
        return byIp != 0 ? byIp : Integer.compare(hzPort, other.hzPort);
    }
}

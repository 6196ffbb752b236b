/*
 * Helpers for direct node-to-node contact. They turn the Hazelcast cluster membership of a
 * NetworkPool into NodeBean peers, pick one at random, and start a background chain-update search
 * against it.
 */
package com.prinovan.takamakachain.utils.directConnect;

import com.prinovan.takamakachain.cli.ShellNode;
import com.prinovan.takamakachain.p2p.NetworkPool;
import com.prinovan.takamakachain.p2p.beans.NodeBean;
import com.prinovan.takamakachain.utils.F;
import com.prinovan.takamakachain.utils.Log;
import com.hazelcast.core.Member;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;

import org.apache.commons.lang3.RandomUtils;

public class DCSupport {
    /**
     * Builds one NodeBean per remote member from its socket host, its cluster port and its integer
     * sync-port attribute, and skips the local member. Order and duplicate handling follow
     * NodeBean's natural ordering in the skip-list set.
     */
    public static ConcurrentSkipListSet<NodeBean> listNodes(NetworkPool np) {
        ConcurrentSkipListSet<NodeBean> nodes = new ConcurrentSkipListSet<>();

        Set<Member> members = np.getInstance().getCluster().getMembers();
        for (Member member : members) {

            if (!member.equals(np.getInstance().getCluster().getLocalMember())) {


                System.out.println(
                        "Address: " + member.getAddress() +
                                "\t- Sync port: " + member.getIntAttribute(NetworkPool.SYNC_PORT)

                );

                F.y("addr " + member.getSocketAddress().getHostString());
                F.y("sock " + member.getSocketAddress().getAddress());

                nodes.add(new NodeBean(
                        member.getSocketAddress().getHostString(),
                        member.getSocketAddress().getPort(),
                        member.getIntAttribute(NetworkPool.SYNC_PORT)));
            }
        }

        return nodes;
    }


    /**
     * Returns null when there is no remote member. Otherwise nextInt(0, size) gives an index from
     * 0 to size−1; with 3 peers, for example, it is 0, 1 or 2.
     */
    public static NodeBean getRandomNode(NetworkPool np) {
        ConcurrentSkipListSet<NodeBean> nodes = DCSupport.listNodes(np);
        NodeBean[] nArr = nodes.toArray(new NodeBean[nodes.size()]);
        int size = nArr.length;
        if (!nodes.isEmpty()) {
            try {
                return nArr[RandomUtils.nextInt(0, size) % size];
            } catch (ArithmeticException ex) {
                Log.logStacktrace(Level.SEVERE, ex);
                //network empty or corrupted
                return null;
            }

        }
        return null;

    }

    /**
     * Uses the shell's NetworkPool and runs the search on a new thread, so the caller, such as the
     * sync timer, is not blocked by network I/O.
     */
    public static void requestChainUpdate() {
        NetworkPool np = ShellNode.getNp();

        System.out.println(np.toString());

        SearchRunnerDC searchRunnerDC = new SearchRunnerDC(np);

        Thread thread = new Thread(searchRunnerDC);
        thread.start();

    }
}

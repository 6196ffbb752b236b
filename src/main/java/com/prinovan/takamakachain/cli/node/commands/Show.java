/*
 * Prints the local cluster member's address, its sync port attribute, the number of peers and the
 * current and previous block positions taken from the chain-state singleton. The pool is handed in
 * at construction, and a stopped node is detected by a missing Hazelcast instance.
 */
package com.prinovan.takamakachain.cli.node.commands;

import com.hazelcast.core.Member;
import com.prinovan.takamakachain.cli.Command;
import com.prinovan.takamakachain.cli.ShellNode;
import com.prinovan.takamakachain.p2p.NetworkPool;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.utils.directConnect.DCSupport;

/**
 * CLI command that shows this node (cluster address and sync port), its peers and its chain state.
 */
public class Show implements Command {

    private NetworkPool np;

    public Show(NetworkPool np) {
        this.np = np;
    }

    @Override
    public String getHelp() {
        return "show\t\t\tShow this node, its peers and its chain state.";
    }

    @Override
    public String[] getParams() {
        return new String[0];
    }

    @Override
    public void run(String[] args) {
        // Without a Hazelcast instance there is no cluster member to describe, so it stops before
        // any lookup.
        if (np.getInstance() == null) {
            ShellNode.println("Node is not running.");
            return;
        }
        Member local = np.getInstance().getCluster().getLocalMember();
        ShellNode.println("This node: " + local.getSocketAddress().getHostString() + ":" + local.getSocketAddress().getPort()
                + "\t- Sync port: " + local.getIntAttribute(NetworkPool.SYNC_PORT));
        // Prints only the size of the list that DCSupport returns.
        ShellNode.println("Peers: " + DCSupport.listNodes(np).size());
        TkmCSBS csb = TkmCSBS.i();
        // Appends "(skipped)" when the chain state flags the current slot as skipped.
        ShellNode.println("Epoch " + csb.getEpoch() + " slot " + csb.getSlot() + (csb.isSkippedState() ? " (skipped)" : ""));
        ShellNode.println("Block hash: " + csb.getBlockHash());
        ShellNode.println("Previous block: epoch " + csb.getPreviousEpoch() + " slot " + csb.getPreviousSlot() + " hash " + csb.getPreviousBlockHash());
    }
}

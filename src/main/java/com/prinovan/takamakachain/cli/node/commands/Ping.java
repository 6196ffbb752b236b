/*
 * Fans a small callable out to every member of the Hazelcast cluster, including this node, through
 * an executor named "ping". Each member runs it against its own chain-state singleton and sends
 * back a one-line summary. The command then waits on the returned futures one after another and
 * prints each member's address, the time elapsed and either the state or the failure.
 */
package com.prinovan.takamakachain.cli.node.commands;

import com.hazelcast.core.Member;
import com.prinovan.takamakachain.cli.Command;
import com.prinovan.takamakachain.cli.ShellNode;
import com.prinovan.takamakachain.p2p.NetworkPool;
import com.prinovan.takamakachain.state.TkmCSBS;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * CLI command that asks every node of the cluster, this one too, for its chain state and prints
 * each answer with the time it took.
 */
public class Ping implements Command {

    /**
     * Runs on each node: its epoch, slot and block hash.
     */
    public static class ChainStateRequest implements Callable<String>, Serializable {

        /**
         * Needed because the callable is serialized to reach the other members.
         */
        private static final long serialVersionUID = 1L;

        @Override
        public String call() {
            // Runs on the member that receives it, so the values come from that node's state, not
            // the caller's.
            return "epoch " + TkmCSBS.i().getEpoch() + " slot " + TkmCSBS.i().getSlot() + " block " + TkmCSBS.i().getBlockHash();
        }
    }

    @Override
    public String getHelp() {
        return "ping\t\t\tAsk every node of the cluster for its chain state.";
    }

    @Override
    public String[] getParams() {
        return new String[0];
    }

    @Override
    public void run(String[] args) {
        NetworkPool np = ShellNode.getNp();
        // Checks both the pool and its Hazelcast instance, since either is absent while the node
        // is stopped.
        if (np == null || np.getInstance() == null) {
            ShellNode.println("Node is not running.");
            return;
        }
        // One start time serves all answers, so each printed time is cumulative and includes the
        // time spent waiting on earlier members.
        long start = System.currentTimeMillis();
        Map<Member, Future<String>> answers = np.getInstance().getExecutorService("ping").submitToAllMembers(new ChainStateRequest());
        for (Map.Entry<Member, Future<String>> answer : answers.entrySet()) {
            String node = answer.getKey().getSocketAddress().getHostString() + ":" + answer.getKey().getSocketAddress().getPort();
            try {
                // Waits at most 5 seconds per member, so a full run can take up to 5 seconds times
                // the number of members.
                String state = answer.getValue().get(5, TimeUnit.SECONDS);
                ShellNode.println(node + "\t" + (System.currentTimeMillis() - start) + " ms\t" + state);
            } catch (InterruptedException | ExecutionException | TimeoutException ex) {
                // A timeout, an interruption or an exception thrown on the remote side is reported
                // for that member only, and the loop goes on to the next one.
                ShellNode.println(node + "\tno answer: " + ex);
            }
        }
    }
}

package com.prinovan.takamakachain.cli.node.commands;

import com.prinovan.takamaka.replica.ReplicaNodeThread;
import com.prinovan.takamakachain.cli.Command;
import com.prinovan.takamakachain.cli.ShellNode;

/**
 * CLI command that rebuilds the Elasticsearch index of the chain's transactions in the background.
 */
public class Reindex implements Command {

    @Override
    public String getHelp() {
        return "reindex\t\t\tIndex again every transaction of the chain in Elasticsearch.";
    }

    @Override
    public String[] getParams() {
        return new String[0];
    }

    @Override
    public void run(String[] args) {
        new ReplicaNodeThread().start();
        ShellNode.println("Re-indexing started.");
    }
}

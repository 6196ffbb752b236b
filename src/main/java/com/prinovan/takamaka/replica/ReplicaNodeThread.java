package com.prinovan.takamaka.replica;

/**
 * runs a full re-indexing of the chain in a separate thread
 */
public class ReplicaNodeThread extends Thread {

    @Override
    public void run() {
        // IOExceptions are logged inside fullReIndexing, so none reach this thread.
        ReplicaUtils.fullReIndexing();
    }

}

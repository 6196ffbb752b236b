package com.prinovan.takamakachain.p2p;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ITopic;
import com.prinovan.takamakachain.block.utils.BlockSortedQueueBroadcast;
import com.prinovan.takamakachain.db.embedded.TkmTES;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.InvalidParameterException;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.directConnect.ServerSideRequestAccepter;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTimeUtils;
import com.prinovan.takamakachain.wallet.TkmWallet;

import java.util.Date;
import java.util.logging.Level;

/**
 * The node's place in the peer cluster, a Hazelcast member. The peers are joined over TCP-IP at
 * the addresses of the system property takamaka.peers (comma separated host or host:port, default
 * 127.0.0.1); multicast is off. Verified transactions go to every member, which queues them for
 * its next block; forged blocks go to the other members, which buffer them.
 */
public class NetworkPool {

    /**
     * The system property listing the peers to join.
     */
    public static final String PEERS_PROPERTY = "takamaka.peers";

    /**
     * The member attribute holding the port of the member's peer-sync listener.
     */
    public static final String SYNC_PORT = "SYNC_PORT";

    private static final String TRANSACTION_TOPIC = "transactions";
    private static final String BLOCK_TOPIC = "blocks";

    private HazelcastInstance instance;

    /**
     * Creates the member, or joins the cluster of the peers, and listens to what they share.
     */
    public void start() {
        Config config = new Config();
        config.setProperty("hazelcast.phone.home.enabled", "false");
        JoinConfig join = config.getNetworkConfig().getJoin();
        join.getMulticastConfig().setEnabled(false);
        TcpIpConfig tcpIp = join.getTcpIpConfig().setEnabled(true);
        for (String peer : System.getProperty(PEERS_PROPERTY, "127.0.0.1").split(",")) {
            tcpIp.addMember(peer.trim());
        }
        config.getMemberAttributeConfig().setIntAttribute(SYNC_PORT, ServerSideRequestAccepter.i().getPort());

        instance = Hazelcast.newHazelcastInstance(config);

        // every member, the sender too, queues the transaction
        instance.<String>getTopic(TRANSACTION_TOPIC).addMessageListener(message -> queueTransaction(message.getMessageObject()));
        // the sender has its block in its chain already
        instance.<String>getTopic(BLOCK_TOPIC).addMessageListener(message -> {
            if (!message.getPublishingMember().localMember()) {
                BlockSortedQueueBroadcast.i().push(message.getMessageObject());
            }
        });
    }

    /**
     * Leaves the cluster; start may run again afterwards.
     */
    public void stop() {
        if (instance != null) {
            instance.shutdown();
            instance = null;
        }
    }

    /**
     * @return the member, null while the pool is not started
     */
    public HazelcastInstance getInstance() {
        return instance;
    }

    /**
     * Shares a verified transaction (its signed JSON) with every node. A pool that is not started
     * queues it on this node only.
     */
    public void addTransactionToPool(String transactionJson) {
        if (instance == null) {
            queueTransaction(transactionJson);
        } else {
            ITopic<String> topic = instance.getTopic(TRANSACTION_TOPIC);
            topic.publish(transactionJson);
        }
    }

    /**
     * Shares a forged block (its signed JSON) with the other nodes. A pool that is not started
     * has no one to share it with.
     */
    public void addBlockToPool(String blockJson) {
        if (instance != null) {
            ITopic<String> topic = instance.getTopic(BLOCK_TOPIC);
            topic.publish(blockJson);
        }
    }

    /**
     * Checks the transaction again and queues it for the block of the current 30 s slot.
     */
    private static void queueTransaction(String transactionJson) {
        try {
            TkmTES.i().add(TkmWallet.verifyTransactionIntegrity(transactionJson), TkmTimeUtils.getRoundedTime30s(new Date()), null, true);
        } catch (InvalidParameterException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
        }
    }
}

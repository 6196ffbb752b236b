package com.prinovan.takamakachain.main.defaults;

import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.utils.simpleWallet.panels.support.ComboItemSettingsBookmarkUrl;
import java.math.BigInteger;
import java.util.Date;

/**
 * The node's default settings.
 */
public class DefaultInitParameters {

    /**
     * The file ending of a wallet keystore.
     */
    public static final String WALLET_EXTENSION = ".wallet";

    /**
     * The start of the chain that "start new" forges from: the last 30 s mark before the program
     * started, so that the node forges from now and not years of empty slots.
     */
    public static final Date SIMULATION_DATE = new Date(System.currentTimeMillis() / 30000L * 30000L);

    /**
     * The cypher of the keys that a node proposes for its slots.
     */
    public static final KeyContexts.WalletCypher EPHEMERAL_BLOCK_CYPHER = KeyContexts.WalletCypher.Ed25519BC;

    /**
     * Slots in one epoch.
     */
    public static final BigInteger SLOT_PER_EPOCH = BigInteger.valueOf(24000);

    /**
     * The coinbase of a block, in the smallest units (10 tokens).
     */
    public static final BigInteger BLOCK_COINBASE = KeyContexts.NUMBER_OF_ZEROS_SHIFT_DECIMAL.multiply(BigInteger.TEN);

    /**
     * Blocks an overflow node must deliver in an epoch to go unpenalized; also the number of
     * penalty slots that are recovered at a time.
     */
    public static final int BLOCK_PENATY_LIMIT = 10;

    /**
     * The green balance (200 tokens) above which an address counts as over the limit.
     */
    public static final BigInteger MINIMUM_BALANCE_OVER_THE_LIMIT = KeyContexts.NUMBER_OF_ZEROS_SHIFT_DECIMAL.multiply(BigInteger.valueOf(200));

    /**
     * How long after its notBefore a transaction may still be included, in milliseconds.
     */
    public static final long TRANSACTION_VALIDITY_THRESHOLD = 10L * 60L * 1000L;

    /**
     * Transactions kept in memory by the transaction queue; older ones go to the cache folder.
     */
    public static final int MEM_CACHE_TRANSACTIONS = 10000;

    /**
     * Blocks kept in the broadcast buffer queue.
     */
    public static final int MAX_NUMBER_OF_BLOCKS_IN_BROADCAST_BUFFER_QUEUE = 100;

    /**
     * How long a block stays in the broadcast buffer queue, in milliseconds.
     */
    public static final long BROADCAST_BUFFER_QUEUE_VALIDITY_THRESHOLD = 10L * 60L * 1000L;

    /**
     * A replica node indexes every block's transactions into Elasticsearch. Set with
     * -Dtakamaka.replica=true.
     */
    public static final boolean IS_REPLICA_NODE = Boolean.getBoolean("takamaka.replica");

    /**
     * The port of the bookmark service on this machine (stubs/bookmark/BookmarkService.java). Set
     * with -Dtakamaka.bookmark.port=PORT.
     */
    public static final int BOOKMARK_SERVICE_PORT = Integer.getInteger("takamaka.bookmark.port", 60007);

    /**
     * Bookmarks: created through the node's /bookmark; published at, and retrieved by hash from,
     * the bookmark service (the hash is appended to the retrieve URL).
     */
    public static final ComboItemSettingsBookmarkUrl DEFAULT_BOOKMARK_URL = new ComboItemSettingsBookmarkUrl("local node",
            "http://127.0.0.1:60006/bookmark", "http://127.0.0.1:" + BOOKMARK_SERVICE_PORT + "/retrive/", "transaction");

    /**
     * The node's REST API; balanceof/ is appended for the balance, whose form key is address.
     */
    public static final ComboItemSettingsBookmarkUrl DEFAULT_API_URL = new ComboItemSettingsBookmarkUrl("local node",
            "http://127.0.0.1:60006/", "http://127.0.0.1:60006/", "address");

    /**
     * Where signed transactions are submitted (form key tx).
     */
    public static final ComboItemSettingsBookmarkUrl DEFAULT_SEND_TRANSACTION_URL = new ComboItemSettingsBookmarkUrl("local node",
            "http://127.0.0.1:60006/transaction", "http://127.0.0.1:60006/transaction", "tx");
}

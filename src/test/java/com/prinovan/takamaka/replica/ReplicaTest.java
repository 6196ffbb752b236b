/*
 * Checks the replica's transaction search end to end: it starts an Elasticsearch stub in this JVM,
 * starts a chain in a temporary folder as a replica node, and forges blocks of signed pay
 * transactions. The tests run in order and share the chain, the two addresses and the
 * Elasticsearch, and each forged block moves the chain one slot on for the next test. Searches are
 * polled because indexing happens in the background.
 */
package com.prinovan.takamaka.replica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinovan.takamakachain.api.routes.ListTransactionsESApi;
import com.prinovan.takamakachain.cli.node.commands.Reindex;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.state.NotifyChain;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.support.ChainManager;
import com.prinovan.takamakachain.test.TransactionGenerator;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTK;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCED25519;
import com.prinovan.takamakachain.wallet.TkmWallet;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.Closeable;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Date;
import javax.tools.ToolProvider;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The replica against the Elasticsearch of stubs/elasticsearch, started in this JVM on
 * 127.0.0.1:9200, with a chain forged as "start new" forges it, on a replica node.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReplicaTest {

    /**
     * Static, so one temporary folder holds the node, the compiled launcher and the Elasticsearch
     * data for all tests.
     */
    @TempDir
    static Path dir;

    private static Closeable elasticsearch;
    private static String sender;
    private static String user;

    @BeforeAll
    static void startElasticsearchAndChain() throws Exception {
        // The node folder and replica mode are set before the chain is started below.
        System.setProperty("takamaka.dir", dir.resolve("node").toString());
        System.setProperty("takamaka.replica", "true");
        Path classes = dir.resolve("launcher");
        // The launcher source is compiled at run time against the test classpath; JavaCompiler.run
        // returns 0 when compilation succeeds.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-d", classes.toString(),
                "-cp", System.getProperty("java.class.path"), "stubs/elasticsearch/ElasticsearchLauncher.java"));
        // The loader's parent is the test's class loader, so the launcher sees every class on the
        // test classpath.
        Class<?> launcher = new URLClassLoader(new URL[]{classes.toUri().toURL()}, ReplicaTest.class.getClassLoader())
                .loadClass("ElasticsearchLauncher");
        // start is a static method taking the data folder; its Closeable is kept to stop
        // Elasticsearch at the end.
        elasticsearch = (Closeable) launcher.getMethod("start", Path.class).invoke(null, dir.resolve("es"));
        new NotifyChain().initChain();
        // The addresses at index 0 of the two wallets serve as payer and payee in every test.
        sender = new InstanceWalletKeyStoreBCED25519("genesis_holder").getPublicKeyAtIndexURL64(0);
        user = new InstanceWalletKeyStoreBCED25519("user").getPublicKeyAtIndexURL64(0);
    }

    @AfterAll
    static void stop() throws Exception {
        // The replica client is closed before the Elasticsearch it talks to.
        ReplicaUtils.close();
        elasticsearch.close();
    }

    @Test
    @Order(1)
    void reindexFindsAPayTransactionBySenderAndByAWordOfItsMessage() throws Exception {
        // The empty block after the paying one moves the chain past the slot that holds the pay.
        forgeBlock(pay("reindexed payment alpha", user));
        forgeBlock();
        // With the index gone, any hit found below can only come from the reindex.
        ReplicaUtils.client.indices().delete(new DeleteIndexRequest("transactions"), RequestOptions.DEFAULT);

        new Reindex().run(new String[0]);

        String byWord = awaitSearch("alpha");
        assertTrue(byWord.contains("reindexed payment alpha") && byWord.contains("\"from\":\"" + sender + "\""), byWord);
        assertTrue(awaitSearch(sender).contains("reindexed payment alpha"));
        // The same transaction must also be found by listing the sender's transactions.
        assertTrue(ReplicaUtils.listTransactionsByAddress(sender).contains("reindexed payment alpha"));
    }

    @Test
    @Order(2)
    void eachNewBlockIndexesThePreviousOneOnAReplicaNodeAndAddressesMatchWhole() throws Exception {
        // the second payee's address differs from the user's only in the case of its letters
        forgeBlock(pay("updated payment beta", user), pay("other payment gamma", StringUtils.swapCase(user)));
        // As in the first test, an empty block follows the paying one.
        forgeBlock();

        String byWord = awaitSearch("beta");
        // Splitting with limit -1 keeps trailing empty parts, so parts minus one counts the
        // matches: "[x beta]" splits into two parts, one match; a second copy of the transaction
        // would give two.
        assertEquals(1, byWord.split("updated payment beta", -1).length - 1, byWord);
        assertTrue(awaitSearch("gamma").contains("other payment gamma"));
        String byUser = ReplicaUtils.searchTransactions(user);
        // The case-swapped address must not match the user's, so addresses are matched whole and
        // by case.
        assertTrue(byUser.contains("updated payment beta") && !byUser.contains("other payment gamma"), byUser);
    }

    @Test
    @Order(3)
    void aSearchOnTheMissingIndexAnswersTheElasticsearchError() throws Exception {
        // Deleting the index makes the next search hit a missing index.
        ReplicaUtils.client.indices().delete(new DeleteIndexRequest("transactions"), RequestOptions.DEFAULT);

        // Empty filters, -1 and UNDEFINED ask for the sender's transactions without narrowing the
        // search.
        assertEquals("{\"error\":\"Elasticsearch error\"}",
                ListTransactionsESApi.listTransactions(sender, "", "", -1, KeyContexts.TransactionType.UNDEFINED));
    }

    /**
     * A pay of 5 tokens from the genesis holder, signed as main/TestWallets signs one, valid from
     * just after the slot it goes into.
     */
    private static TransactionBox pay(String message, String to) throws Exception {
        // The not-before date is 5000 ms after the current slot time; the box gives forgeBlock the
        // checked transaction.
        return TkmWallet.verifyTransactionIntegrity(TkmWallet.createGenericTransaction(
                TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.PAY, sender, to,
                        TkmTK.unitTK(5), BigInteger.ZERO, message, new Date(TkmCSBS.i().getSlotTime() + 5000L), 0, 0),
                new InstanceWalletKeyStoreBCED25519("genesis_holder"), 0));
    }

    /**
     * Forges the block of the next slot, as the loop of NotifyChain.initChain does.
     */
    private static void forgeBlock(TransactionBox... boxes) {
        Date slotTime = new Date(TkmCSBS.i().getSlotTime());
        // The block of the current slot time must be accepted for the test to go on.
        assertTrue(ChainManager.gotToNextAndPersistWithBlockTest(TkmCSBS.i().loadDefault(), boxes, slotTime).isValid());
    }

    /**
     * The search result once it has a hit: the index is rebuilt in the background, documents are
     * sent asynchronously and become visible after the index refresh.
     */
    private static String awaitSearch(String data) throws Exception {
        // "[]" means no hit yet; at most 60 tries 500 ms apart, about 30 seconds.
        String found = "[]";
        for (int i = 0; i < 60 && found.equals("[]"); i++) {
            Thread.sleep(500);
            try {
                found = ReplicaUtils.searchTransactions(data);
            } catch (ElasticsearchStatusException ex) {
                // An error status, such as from an index not yet created, counts as no hit.
                found = "[]";
            }
        }
        // After the last try "[]" is returned, so the caller's assertion shows the empty result.
        return found;
    }
}

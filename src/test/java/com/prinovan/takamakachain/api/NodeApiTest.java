/*
 * Runs one node on a temporary data folder and drives its REST API over HTTP on the loopback port,
 * always with form-encoded bodies. The static setup builds and signs one payment from the genesis
 * holder to an unfunded receiver. The first test submits that payment, the seventh waits for it in
 * a forged block, and the ninth finds it in the holder's transaction list. The tests share the
 * shell, the addresses and the payment through static fields, so they rely on their order: the
 * eighth leaves the node stopped, and the ninth calls the route code directly instead of over
 * HTTP.
 */
package com.prinovan.takamakachain.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prinovan.takamakachain.api.routes.ListTransactionsApi;
import com.prinovan.takamakachain.block.TkmNode;
import com.prinovan.takamakachain.cli.ShellNode;
import com.prinovan.takamakachain.globalContext.KeyContexts.TransactionType;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.test.TransactionGenerator;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTK;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCED25519;
import com.prinovan.takamakachain.wallet.TkmWallet;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The REST API of a node started through the shell's own "start new" on a fresh data folder: one
 * lone node forging its genesis block, then a block every 30 s. The last test stops the node.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NodeApiTest {

    /**
     * Base URL of every request, so the node that "start new" launches must serve its API on this
     * port.
     */
    private static final String NODE = "http://127.0.0.1:60006";
    /**
     * One client reused for all requests of all tests.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @TempDir
    static Path data;

    private static ShellNode shell;
    private static InstanceWalletKeyStoreBCED25519 holder;
    private static String holderAddress;
    private static String mainAddress;
    private static String receiverAddress;
    private static String transactionJson;

    @BeforeAll
    static void startNewNode() throws Exception {
        // Set before initProjectFiles and the shell start, so the files those calls create, and
        // the paths FileHelper later gives the ninth test, fall under the temporary folder.
        System.setProperty(FileHelper.DATA_FOLDER_PROPERTY, data.toString());
        FileHelper.initProjectFiles();
        shell = ShellNode.getInstance();
        // The wallets opened next, and the balances and stakes checked in the third test, rely on
        // the genesis that this call forges.
        shell.call(new String[]{"start", "new"});
        // the genesis wallets that block zero funded
        holder = new InstanceWalletKeyStoreBCED25519("genesis_holder");
        // Key index 0 is the paying address, and the same index 0 is passed when the payment is
        // signed below.
        holderAddress = holder.getPublicKeyAtIndexURL64(0);
        mainAddress = new InstanceWalletKeyStoreBCED25519("genesis_main").getPublicKeyAtIndexURL64(0);
        // The receiver is not funded at genesis; the third test expects its balance to be zero.
        receiverAddress = new InstanceWalletKeyStoreBCED25519("receiver").getPublicKeyAtIndexURL64(0);
        // a payment built and signed as the wallet shell's transaction command does
        transactionJson = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(
                TransactionType.PAY, holderAddress, receiverAddress, TkmTK.unitTK(5), BigInteger.ZERO, "test payment"), holder, 0));
    }

    /**
     * Every call sends the form content type, even for the PUT and the empty bodies, so only the
     * method or the parameters differ between cases.
     */
    private static HttpResponse<String> send(String method, String route, String body) throws IOException, InterruptedException {
        return HTTP.send(HttpRequest.newBuilder(URI.create(NODE + route))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Asserts status 200 with the route as the failure message. The error bodies of the sixth test
     * also arrive with 200, so their text is checked instead.
     */
    private static String post(String route, String body) throws IOException, InterruptedException {
        HttpResponse<String> response = send("POST", route, body);
        assertEquals(200, response.statusCode(), route);
        return response.body();
    }

    private static JsonArray postArray(String route, String body) throws IOException, InterruptedException {
        return JsonParser.parseString(post(route, body)).getAsJsonArray();
    }

    /**
     * Reads only the greenBalance member of the /balanceof answer; the third and sixth tests use
     * it.
     */
    private static BigInteger greenBalance(String address) throws IOException, InterruptedException {
        return JsonParser.parseString(post("/balanceof", "address=" + address)).getAsJsonObject().get("greenBalance").getAsBigInteger();
    }

    @Test
    @Order(1)
    void signedTransactionIsVerifiedAndAlteredOneRefused() throws Exception {
        // The signed JSON goes hex-encoded in the tx field, and the route answers with the
        // verification result as the string "true" or "false".
        assertEquals("{\"TxIsVerified\":\"true\"}", post("/transaction", "tx=" + TkmSignUtils.fromStringToHexString(transactionJson)));
        // Changing one character of the signed memo must break the signature, so the route reports
        // false and not an error status.
        String altered = transactionJson.replace("test payment", "test paymenT");
        assertEquals("{\"TxIsVerified\":\"false\"}", post("/transaction", "tx=" + TkmSignUtils.fromStringToHexString(altered)));
        // Input that is not hex is also answered with false rather than with an error status.
        assertEquals("{\"TxIsVerified\":\"false\"}", post("/transaction", "tx=not-hex"));
    }

    @Test
    @Order(2)
    void secondStartIsRefusedWhileTheNodeRuns() {
        // The refusal is only printed, so stdout is captured to check it.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // The finally block restores stdout even if the call throws, so later output is not lost
        // into the buffer.
        try {
            shell.call(new String[]{"start"});
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Node is already running!"));
    }

    @Test
    @Order(3)
    void genesisBalancesNodesStakesAndBetsAreListed() throws Exception {
        // The genesis main node has exactly one linked node, the overflow node registered just
        // below.
        JsonObject main = postArray("/registermain", "").get(0).getAsJsonObject();
        assertEquals(mainAddress, main.get("address").getAsString());
        assertEquals("MAIN", main.get("type").getAsString());
        assertEquals(1, main.getAsJsonArray("linkedNodes").size());
        JsonObject overflow = postArray("/registeroverflow", "").get(0).getAsJsonObject();
        assertEquals(TkmNode.i().getOverflowNodePersistentUrl64Key(), overflow.get("address").getAsString());
        assertEquals("OVERFLOW", overflow.get("type").getAsString());
        // The overflow node is assigned to the genesis main node.
        assertEquals(mainAddress, postArray("/assignoverflow", "").get(0).getAsJsonObject().get("address").getAsString());

        JsonObject mainStats = postArray("/mainlist", "").get(0).getAsJsonObject();
        assertEquals(mainAddress, mainStats.get("address").getAsString());
        // The genesis stake on the main node is 100,000 units, and it has one overflow node.
        assertEquals(TkmTK.unitTK(100000), mainStats.get("activeStake").getAsBigInteger());
        assertEquals(1, mainStats.get("nrOverflow").getAsInt());

        JsonObject stake = postArray("/stake", "address=" + holderAddress).get(0).getAsJsonObject();
        assertEquals(holderAddress, stake.get("fromAddress").getAsString());
        // Takes the first bet of the holder's stake; its target must be the main node and its
        // value the whole 100,000-unit stake.
        JsonObject bet = stake.getAsJsonObject("stakeBetList").entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals(mainAddress, bet.get("toAddress").getAsString());
        assertEquals(TkmTK.unitTK(100000), bet.get("value").getAsBigInteger());
        // The covered bets are keyed by the main address, and no stake undo is pending for the
        // holder.
        JsonObject covered = postArray("/acceptedbets", "address=" + holderAddress).get(0).getAsJsonObject().getAsJsonObject("coveredBets");
        assertEquals(TkmTK.unitTK(100000), covered.get(mainAddress).getAsBigInteger());
        assertEquals(0, postArray("/stakeundo", "address=" + holderAddress).size());

        // block zero gave the holder 1,000,000 green tokens, less the fees
        assertTrue(greenBalance(holderAddress).compareTo(TkmTK.unitTK(999000)) > 0);
        assertEquals(BigInteger.ZERO, greenBalance(receiverAddress));

        // /listnodes answers with an object holding a "nodes" array rather than with a bare array,
        // so it is parsed here without postArray.
        JsonObject node = JsonParser.parseString(post("/listnodes", "")).getAsJsonObject().getAsJsonArray("nodes").get(0).getAsJsonObject();
        assertEquals("127.0.0.1", node.get("address").getAsString());
    }

    @Test
    @Order(4)
    void listedBlocksAreServedByGetBlock() throws Exception {
        JsonArray blocks = postArray("/listblocks", "");
        assertFalse(blocks.isEmpty());
        // newest first, down to the genesis block
        JsonObject newest = JsonParser.parseString(blocks.get(0).getAsJsonObject().get("message").getAsString()).getAsJsonObject();
        JsonObject hash = JsonParser.parseString(newest.getAsJsonObject("blockHash").get("message").getAsString()).getAsJsonObject();
        JsonObject oldest = JsonParser.parseString(blocks.get(blocks.size() - 1).getAsJsonObject().get("message").getAsString()).getAsJsonObject();
        // Gson returns null for a missing member; only the genesis block lacks a previous block.
        assertTrue(oldest.get("previousBlock") == null);

        // The block is requested by the epoch, slot and hash that its own hash record holds.
        String block = post("/getblock", "epoch=" + hash.get("epoch").getAsInt() + "&slot=" + hash.get("slot").getAsInt()
                + "&blockhash=" + hash.get("message").getAsString());
        // Compares parsed JSON trees, so spacing or member order in the text does not matter.
        assertEquals(newest, JsonParser.parseString(JsonParser.parseString(block).getAsJsonObject().get("message").getAsString()));
        // limit=1 caps the list at the newest block.
        assertEquals(1, postArray("/listblocks", "limit=1").size());
    }

    @Test
    @Order(5)
    void disallowedMethodGets405WithTheAllowedOnes() throws Exception {
        HttpResponse<String> response = send("PUT", "/balanceof", "address=" + holderAddress);
        assertEquals(405, response.statusCode());
        // The Allow header names the accepted methods, in this order.
        assertEquals("POST,GET", response.headers().firstValue("Allow").orElse(""));
    }

    @Test
    @Order(6)
    void badParametersGetTheRouteErrorBody() throws Exception {
        // Route failures are answered with status 200 and this fixed body, which is why post()
        // does not catch them.
        String error = "{\"error\":\"RestServer error\"}";
        assertEquals(error, post("/balanceof", ""));
        // The cases are a missing parameter, a block that does not exist, a non-numeric epoch, and
        // addresses with characters an address cannot hold.
        assertEquals(error, post("/getblock", "epoch=0&slot=0&blockhash=0000"));
        assertEquals(error, post("/getblock", "epoch=zero&slot=0&blockhash=0000"));
        assertEquals(error, post("/stake", "address=not*an*address"));
        assertEquals(error, post("/acceptedbets", "address=not*an*address"));
        // /bookmark reports its failure under a capitalized "Error" key instead.
        assertEquals("{\"Error\":\"Invalid query\"}", post("/bookmark", "transaction=00"));
        // an unknown address has a zero balance
        assertEquals(BigInteger.ZERO, greenBalance("AAAA"));
    }

    @Test
    @Order(7)
    void pooledTransactionEntersTheNextForgedBlock() throws Exception {
        // "start new" forges one slot ahead: the ticks up to that slot forge nothing and keep the
        // queue, the first block after takes it
        String signature = JsonParser.parseString(transactionJson).getAsJsonObject().get("signature").getAsString();
        // 100 s covers more than three 30 s slots, enough for the forecast slot and the block
        // after it.
        long deadline = System.currentTimeMillis() + 100000L;
        String block = "";
        // Polls every 2 s the block named by the current chain state. TkmCSBS.i() is the state the
        // node advances, since the shell started the node in this JVM.
        while (!block.contains(signature) && System.currentTimeMillis() < deadline) {
            Thread.sleep(2000);
            block = post("/getblock", "epoch=" + TkmCSBS.i().getEpoch() + "&slot=" + TkmCSBS.i().getSlot() + "&blockhash=" + TkmCSBS.i().getBlockHash());
        }
        // On failure, the last block fetched is shown as the message.
        assertTrue(block.contains(signature), block);
    }

    @Test
    @Order(8)
    void stopClosesTheApiAndStartResumesFromTheSavedState() throws Exception {
        // Saved before stopping so the restart can be compared against them.
        int slot = TkmCSBS.i().getSlot();
        String blockHash = TkmCSBS.i().getBlockHash();
        shell.call(new String[]{"stop"});
        // Once stopped, the port refuses connections, so send throws instead of returning a
        // status.
        assertThrows(ConnectException.class, () -> send("POST", "/balanceof", "address=" + receiverAddress));
        // Plain "start" resumes from the saved state. The checks below assume that no slot passes
        // between stop and start.
        shell.call(new String[]{"start"});
        try {
            assertEquals(slot, TkmCSBS.i().getSlot());
            assertEquals(blockHash, TkmCSBS.i().getBlockHash());
            // A body that starts with "message" is a block; the route error body would start with
            // "error".
            assertTrue(post("/getblock", "epoch=" + TkmCSBS.i().getEpoch() + "&slot=" + slot + "&blockhash=" + blockHash).startsWith("{\"message\""));
        } finally {
            // Stops the node even when an assertion fails, so nothing keeps the port and the ninth
            // test runs against files alone.
            shell.call(new String[]{"stop"});
        }
    }

    @Test
    @Order(9)
    void transactionListKeepsItsLimitAndAMissingCurrentBlockListsNone() throws Exception {
        // the holder's newest transaction, the payment, fills the limit with the last one of its block
        String listed = ListTransactionsApi.listTransactions(holderAddress, 1, TransactionType.UNDEFINED);
        JsonArray transactions = JsonParser.parseString(listed).getAsJsonObject().getAsJsonArray("transactions");
        assertEquals(1, transactions.size(), listed);
        assertEquals(receiverAddress, transactions.get(0).getAsJsonObject().get("to").getAsString());

        // The file of the current head block.
        Path block = FileHelper.getBlockPath(TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(), TkmCSBS.i().getBlockHash() + ".block");
        Path aside = block.resolveSibling("aside");
        // Moved aside to make the current block missing, and moved back in finally so the data
        // folder is left whole.
        Files.move(block, aside);
        try {
            // With no current block file and a limit of 0, the answer echoes the address with an
            // empty list.
            assertEquals("{\"address\":\"" + holderAddress + "\",\"transactions\":[]}",
                    ListTransactionsApi.listTransactions(holderAddress, 0, TransactionType.UNDEFINED));
        } finally {
            Files.move(aside, block);
        }
    }
}

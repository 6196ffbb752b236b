/*
 * Forges block zero and block one once, in @BeforeAll, into a shared temporary data folder, and
 * keeps the results in a Chain object that the tests read. Some tests run the main programs in
 * child JVMs through runMain, on their own folders or on a copy of the shared one, so the forged
 * chain stays as it is. The broadcast test reaches the private indexes of the queue singleton by
 * reflection. quietly and captured send System.out to a buffer while a job runs and always restore
 * it afterwards. ForgeMain lets another test class forge the same two blocks in a separate JVM.
 */
package com.prinovan.takamakachain.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.prinovan.takamakachain.block.utils.BlockSortedQueueBroadcast;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.main.TestNode;
import com.prinovan.takamakachain.main.TestRegexp;
import com.prinovan.takamakachain.main.TestSyncBlock;
import com.prinovan.takamakachain.state.ChainStateBean;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.support.ChainInitiator;
import com.prinovan.takamakachain.support.ChainManager;
import com.prinovan.takamakachain.test.TransactionGenerator;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.chainInfo.BlocksBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterGlobalStatus;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmKeyWriter;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmOperations;
import com.prinovan.takamakachain.wallet.InstanceWalletKeystoreInterface;
import com.prinovan.takamakachain.wallet.TransactionBox;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The block jobs of the check programs in main/: TestNode, TestFastBlock (block zero and a forged
 * block), TestSyncBlock (reset from blockZero/) and TestRegexp, on temporary data folders.
 */
class BlockJobsTest {

    /**
     * Shared by all tests; forge writes the chain and state files here.
     */
    @TempDir
    static Path data;

    /**
     * Set once by forgeTwoBlocks and only read by the tests.
     */
    private static Chain chain;

    /**
     * Block zero and one forged block, made in this JVM with the calls TestFastBlock makes.
     */
    @BeforeAll
    static void forgeTwoBlocks() throws Exception {
        // Must be set before forging, so that every FileHelper path resolves under the temporary
        // folder.
        System.setProperty(FileHelper.DATA_FOLDER_PROPERTY, data.toString());
        chain = quietly(BlockJobsTest::forge);
    }

    @AfterAll
    static void clearSetting() {
        // Cleared so that later test classes in the same JVM do not inherit this folder.
        System.clearProperty(FileHelper.DATA_FOLDER_PROPERTY);
    }

    /**
     * What a round of TestFastBlock leaves.
     */
    static class Chain {

        /**
         * The JSON of block zero as createFirstBlockInternal returned it; the tests compare it
         * byte for byte with the file on disk.
         */
        String genesisJson;
        /**
         * Null when block zero fails to decode, so forge itself does not throw on that.
         */
        String genesisHash;
        /**
         * The single-inclusion hashes of the round's payments, compared with the VALID
         * transactions of block one.
         */
        Set<String> paymentSiths;
        BlockValidityBean forged;
        /**
         * The text of the only .block file in slot 1, or null if that slot holds no file or more
         * than one.
         */
        String blockJson;
    }

    /**
     * Like Callable, it lets lambdas that throw checked exceptions run inside captured.
     */
    interface Job<T> {

        T run() throws Exception;
    }

    /**
     * Runs the job with System.out going to the returned buffer (the chain prints whole states).
     */
    static <T> T quietly(Job<T> job) throws Exception {
        // Output goes to a buffer that is then discarded.
        return captured(job, new ByteArrayOutputStream());
    }

    static <T> T captured(Job<T> job, ByteArrayOutputStream printed) throws Exception {
        PrintStream out = System.out;
        // Autoflush and UTF-8, so the buffer can be decoded with UTF-8 right after the job.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            return job.run();
        } finally {
            // Restored even when the job throws.
            System.setOut(out);
        }
    }

    /**
     * The calls of TestFastBlock, one round, paid by two of the "stakeholder" wallets that block
     * zero funds for TestFastBlock and TestFastChain. Block zero is dated one slot back (as
     * NotifyChain.initChain dates it at the simulation date), so that the clock is already in the
     * slot of the next block.
     */
    static Chain forge() throws Exception {
        // Position inside the current 30 s slot. At 25,000 ms into a slot, it sleeps 5,200 ms and
        // lands 200 ms into the next slot, so forging never starts in the last 12 s of a slot and
        // does not cross a boundary.
        long inSlot = System.currentTimeMillis() % 30000L;
        if (inSlot > 18000L) {
            Thread.sleep(30200L - inSlot);
        }
        ChainInitiator.cleanChainFiles();
        // Dating the start 30,000 ms back puts the current time in slot 1, the slot where the next
        // block is forged.
        TkmCSBS.i().setStartDate(new Date(System.currentTimeMillis() - 30000L));
        TransactionBox[] initial = ChainInitiator.initDefaultConfiguration();
        KeyWriterGlobalStatus kwgs = ChainManager.initEmptyChain(initial);
        Chain c = new Chain();
        c.genesisJson = ChainManager.createFirstBlockInternal(kwgs, initial);

        // Named wallets give the same keys that block zero funds, so the holders can pay.
        InstanceWalletKeystoreInterface[] holders = TransactionGenerator.generateWalletList("stakeholder", 2, KeyContexts.WalletCypher.Ed25519BC);
        InstanceWalletKeystoreInterface[] payees = TransactionGenerator.generateWalletList("pay", 2, KeyContexts.WalletCypher.Ed25519BC);
        TransactionBox[] tb = ChainInitiator.testPay(holders, payees, 2, 5);
        c.paymentSiths = Arrays.stream(tb).map(TransactionBox::sith).collect(Collectors.toSet());
        // Applies the payments to the key state for the current epoch and slot before the block is
        // built and persisted from that state.
        kwgs = TkmOperations.goToNextStatus(kwgs, tb, TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(),
                TkmCSBS.i().getDatabaseUIDD(), TkmCSBS.i().getSlotTime());
        c.forged = ChainManager.gotToNextAndPersistWithBlock(kwgs, tb);

        BlockBox genesis = BlockUtils.decodeBlock(c.genesisJson);
        c.genesisHash = genesis == null ? null : genesis.getBlockHash().messageInternalTB();
        // Exactly one block file is expected in slot 1; any other count leaves blockJson null,
        // which the tests and ForgeMain treat as a failure.
        List<Path> slotOne = blockFiles(FileHelper.getSlotDirectory(0, 1));
        c.blockJson = slotOne.size() == 1 ? Files.readString(slotOne.get(0)) : null;
        return c;
    }

    /**
     * Child program: forges block zero and block one into its data folder (for tests that need a
     * fresh state in their own JVM to load them).
     */
    public static class ForgeMain {

        public static void main(String[] args) throws Exception {
            Chain c = quietly(BlockJobsTest::forge);
            // Exit code 0 only when the forged block is valid and was written; runMain asserts 0.
            System.exit(c.forged.isValid() && c.blockJson != null ? 0 : 1);
        }
    }

    static List<Path> blockFiles(Path dir) throws Exception {
        // A missing directory gives an empty list, so the "no block" checks pass when a slot
        // folder was never created.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Sorted paths make get(0) predictable when a folder holds several files.
            return files.filter(p -> p.toString().endsWith(".block")).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Runs a main class in its own JVM on a data folder and returns what it printed.
     */
    static String runMain(Path dataFolder, Class<?> main) throws Exception {
        // Uses the same java executable and class path as this JVM, and passes the data folder as
        // the system property.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-D" + FileHelper.DATA_FOLDER_PROPERTY + "=" + dataFolder,
                "-cp", System.getProperty("java.class.path"), main.getName())
                .redirectErrorStream(true).start();
        // Reads until the child closes its output, so it cannot block on a full pipe before
        // waitFor.
        String printed = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The child gets 60 s, and its output is shown if it times out or exits with another code.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), printed);
        assertEquals(0, p.exitValue(), printed);
        return printed;
    }

    private static String lastLine(String printed) {
        // trim drops the trailing newline, so the last element is the last printed line.
        String[] lines = printed.trim().split("\\R");
        return lines[lines.length - 1];
    }

    @SuppressWarnings("unchecked")
    private static <T> T broadcastIndex(String name) throws Exception {
        // Reads a private static field, hence get(null).
        Field f = BlockSortedQueueBroadcast.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(null);
    }

    /**
     * The broadcast buffer forgets a block pulled as a candidate, and a block older than the
     * buffer's validity, in every index, however often it is cleaned.
     */
    @Test
    void broadcastBufferForgetsPulledAndExpiredBlocks() throws Exception {
        BlockSortedQueueBroadcast queue = BlockSortedQueueBroadcast.i();
        BlockBox block = BlockUtils.decodeBlock(chain.blockJson);
        String hash = block.getBlockHash().messageInternalTB();
        Map<String, Long> hashToTime = broadcastIndex("blockHashToTime");
        ConcurrentSkipListMap<Long, ConcurrentSkipListSet<BlockBox>> timed = broadcastIndex("timedList");
        quietly(() -> {
            queue.push(block);
            // Pulled by the genesis hash, block one comes out as a candidate and must leave the
            // hash-to-time index.
            assertEquals(1, queue.pullCandidatesBlocksByPreviousBlockHash(chain.genesisHash).size());
            assertTrue(hashToTime.isEmpty(), hashToTime.toString());
            // pushed again, as arrived before the validity threshold
            queue.push(block);
            // Moves the re-pushed block's entry to time 0: put returns the old time, remove takes
            // the set at that time, and the set is stored again at key 0. The block then looks
            // older than any validity window.
            timed.put(0L, timed.remove(hashToTime.put(hash, 0L)));
            // Cleaned twice, to check that a second clean of already emptied indexes leaves them
            // empty.
            queue.cleanQueue(null);
            queue.cleanQueue(null);
            return null;
        });
        assertEquals(0, queue.getNumberOfElemets());
        assertTrue(timed.isEmpty());
        assertTrue(hashToTime.isEmpty());
    }

    @Test
    void testNodePrintsTheSameNodeIdOnASecondRunAndAnotherOneForAnotherNode(@TempDir Path node, @TempDir Path other) throws Exception {
        // Each run is a new JVM. The node id must be 64 lowercase hex digits, the same on a second
        // run over the same folder, and different on another folder.
        String first = lastLine(runMain(node, TestNode.class));
        assertTrue(first.matches("[0-9a-f]{64}"), first);
        assertEquals(first, lastLine(runMain(node, TestNode.class)));
        assertNotEquals(first, lastLine(runMain(other, TestNode.class)));
    }

    @Test
    void blockZeroAndTheForgedBlockAreWrittenChainedAndDecodeValid() throws Exception {
        BlockBox genesis = BlockUtils.decodeBlock(chain.genesisJson);
        assertNotNull(genesis);
        assertTrue(genesis.isValid());
        assertEquals(0, genesis.slot());
        assertNull(genesis.getPreviousBlock());
        // The file on disk holds exactly the JSON that was returned.
        assertEquals(chain.genesisJson, Files.readString(FileHelper.getBlockPath(0, 0, chain.genesisHash + ".block")));

        assertTrue(chain.forged.isValid(), chain.forged.getError());
        assertNotNull(chain.blockJson);
        BlockBox block = BlockUtils.decodeBlock(chain.blockJson);
        assertTrue(block.isValid());
        assertEquals(0, block.epoch());
        assertEquals(1, block.slot());
        // Block one is chained to block zero through its previous-block hash.
        assertEquals(chain.genesisHash, block.getPreviousBlock().messageInternalTB());
        assertTrue(Files.exists(FileHelper.getBlockPath(0, 1, block.getBlockHash().messageInternalTB() + ".block")));
        // the payments of the round are in the block, valid
        assertEquals(chain.paymentSiths, block.getIbb().getTransactions().stream()
                .filter(t -> t.getTransactionValidity() == KeyContexts.InternalBlockTransactionState.VALID)
                .map(PrivateBlockTxBean::getSingleInclusionTransactionHash).collect(Collectors.toSet()));
        // the state on disk points at the new block
        assertEquals(block.getBlockHash().messageInternalTB(),
                new Gson().fromJson(Files.readString(FileHelper.getDefaultStatePath()), ChainStateBean.class).getBlockHash());
    }

    /**
     * The README steps: the genesis .block of a node's data folder copied into its blockZero/,
     * then TestSyncBlock (a copy of the folder is used, as the program wipes the chain).
     */
    @Test
    void testSyncBlockReloadsTheChainFromBlockZero(@TempDir Path copy) throws Exception {
        // Files.walk lists a folder before its contents, so each directory is created before files
        // are copied into it. The copy keeps TestSyncBlock's wipe away from the shared folder.
        try (Stream<Path> files = Files.walk(data)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = copy.resolve(data.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
        Files.createDirectories(copy.resolve("blockZero"));
        // The genesis block is placed in blockZero/, where TestSyncBlock loads it from.
        Files.copy(data.resolve("chain/0/0/" + chain.genesisHash + ".block"), copy.resolve("blockZero/" + chain.genesisHash + ".block"));

        String printed = runMain(copy, TestSyncBlock.class);
        assertTrue(printed.contains("state zero initialized"), printed);
        ChainStateBean state = new Gson().fromJson(Files.readString(copy.resolve("defaultState.state")), ChainStateBean.class);
        assertEquals(chain.genesisHash, state.getBlockHash());
        assertEquals(0, state.getSlot());
        assertEquals(chain.genesisJson, Files.readString(copy.resolve("chain/0/0/" + chain.genesisHash + ".block")));
        // After the reset, the state is at slot 0 on the genesis hash, and slot 1 holds no block.
        assertTrue(blockFiles(copy.resolve("chain/0/1")).isEmpty());
    }

    @Test
    void testRegexpParsesBlockIdsAndListsTheEmptySlotsAndBlockIdsFindTheirBlocks() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // TestRegexp runs in this JVM, with its output captured.
        captured(() -> {
            TestRegexp.main(new String[0]);
            return null;
        }, printed);
        String out = printed.toString(StandardCharsets.UTF_8);
        List<String> lines = Arrays.asList(out.split("\\R"));
        assertEquals(List.of("true", "3", "1"), lines.subList(0, 3));
        // The line listing the ids from E2S51 on.
        String across = lines.stream().filter(l -> l.startsWith("[E2S51,")).findFirst().orElseThrow();
        String[] ids = across.substring(1, across.length() - 1).split(", ");
        // With 24,000 slots per epoch: 23,949 ids for the rest of epoch 2, 24,000 for epoch 3, and
        // 5 for E4S0 to E4S4, 47,954 in all. E3S0 is then at index 23,949.
        assertEquals(24000 - 51 + 24000 + 5, ids.length);
        assertEquals("E3S0", ids[24000 - 51]);
        assertEquals("E4S4", ids[ids.length - 1]);
        assertTrue(lines.contains("[E4S6]"), out);
        assertEquals("lol", lines.get(lines.size() - 1));

        // The id E0S0 must find the genesis block file of the shared folder.
        ConcurrentSkipListMap<String, BlocksBean> found = quietly(() -> TkmKeyWriter.retriveBlocksBeans(new String[]{"E0S0"}));
        assertEquals(1, found.size());
        assertEquals("E0S0", found.firstEntry().getValue().getIdString());
        assertTrue(found.firstEntry().getValue().getBlockPath().endsWith(chain.genesisHash + ".block"));
    }

    @Test
    void noBlockIsForgedTwiceInOneSlot() throws Exception {
        // same slot again: its proposed key is burned, no block, the chain stays as it is
        TransactionBox[] none = new TransactionBox[0];
        // World start plus 30,000 ms is slot 1 again; its key was already used by the block forged
        // in setup.
        BlockValidityBean again = quietly(() -> ChainManager.gotToNextAndPersistWithBlockTest(null, none,
                new Date(TkmCSBS.i().getWorldInitTime() + 30000L)));
        assertFalse(again.isValid());
        assertEquals("KEY ERROR - KEY IS BURNED OR NULL", again.getError());
        // Slot 1 still holds only the block forged in setup.
        assertEquals(1, blockFiles(FileHelper.getSlotDirectory(0, 1)).size());
    }
}

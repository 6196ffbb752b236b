/*
 * JUnit 5 tests that run the key-writer, node-manager, stake and chain-state operations of the
 * main programs inside a temporary data folder, in the order set by the @Order values. The tests
 * share the static data folder and the TkmCSBS state reached through i(); before each test only
 * the chain directory is emptied. Most tests build signed boxes with box, open a genesis status
 * for epoch 0 slot 0, apply and save it with pushAndPersist, and step to later slots with next.
 * They then check results either in memory or by reading the saved status beans back from disk
 * through balanceOnDisk and nodesOnDisk. The skipped-runner test steps the shared state forward to
 * slot 16098, and the two tests after it do not rely on the slot the state is in.
 */
package com.prinovan.takamakachain.utils.threadSafeUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinovan.takamakachain.block.InternalBlockBean;
import com.prinovan.takamakachain.block.TkmValidityBean;
import com.prinovan.takamakachain.db.embedded.balance.BalanceBean;
import com.prinovan.takamakachain.db.embedded.node.NodeManagerBean;
import com.prinovan.takamakachain.db.embedded.node.StakeManagement;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.globalContext.KeyContexts.TransactionType;
import com.prinovan.takamakachain.main.TestTkmPayBack;
import com.prinovan.takamakachain.main.TkmTestOneThird;
import com.prinovan.takamakachain.state.OneThirdRecord;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.support.ESBean;
import com.prinovan.takamakachain.test.TransactionGenerator;
import com.prinovan.takamakachain.transactions.BuilderITB;
import com.prinovan.takamakachain.transactions.StakeBean;
import com.prinovan.takamakachain.transactions.TkmStakeBeanHelper;
import com.prinovan.takamakachain.transactions.fee.TransactionFeeCalculator;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByHolderBean;
import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByTargetBean;
import com.prinovan.takamakachain.utils.acceptedBet.HolderStakesByTargetBean;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCED25519;
import com.prinovan.takamakachain.wallet.InstanceWalletKeystoreInterface;
import com.prinovan.takamakachain.wallet.TkmWallet;
import com.prinovan.takamakachain.wallet.TransactionBox;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.stream.Collectors;
import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The key-writer and chain-state check programs of main/, each through the calls its main makes,
 * with small counts and without the waits between slots. The chain state is moved only by the
 * last program test: the others work in the genesis slot of the state, as the programs do, and build
 * later slots with TkmOperations.goToNextStatus. The checks of single key-writer calls after it do
 * not depend on the chain state.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KeyWriterJobsTest {

    @TempDir
    static Path data;

    @BeforeAll
    static void useTemporaryDataFolder() throws Exception {
        // The data folder property is set before initProjectFiles and before the first TkmCSBS.i()
        // call, so those calls work under the temporary directory and not under the default
        // folder.
        System.setProperty(FileHelper.DATA_FOLDER_PROPERTY, data.toString());
        FileHelper.initProjectFiles();
        // goToNextStatus reads the default state, which the programs save before a next slot
        TkmCSBS.i().saveCSB();
    }

    @AfterAll
    static void clearSetting() {
        // The property is removed once the class ends so that a later class in the same JVM does
        // not point at the deleted temporary folder.
        System.clearProperty(FileHelper.DATA_FOLDER_PROPERTY);
    }

    /**
     * As every program does at its start.
     */
    @BeforeEach
    void cleanChain() {
        // Only the chain directory is emptied, so files elsewhere in the data folder and the
        // in-memory TkmCSBS state carry over from one test to the next.
        FileHelper.deleteFolderContent(FileHelper.getChainDirectory().toFile());
    }

    /**
     * Creates the bean for the type, signs it with the wallet key at the index, and turns it to
     * JSON and back through verifyTransactionIntegrity, so each test gets its box the same way as
     * a received transaction; callers check isValid themselves.
     */
    private static TransactionBox box(InstanceWalletKeystoreInterface wallet, int index, TransactionType type, String from, String to, BigInteger green, BigInteger red, String message) throws Exception {
        return TkmWallet.verifyTransactionIntegrity(TkmTextUtils.toJson(TkmWallet.createGenericTransaction(
                TransactionGenerator.getTransactionBean(type, from, to, green, red, message), wallet, index)));
    }

    /**
     * Opens a status for epoch 0 slot 0 under the state's database uid and slot time. Every
     * genesis status therefore writes under the same uid, and a later call overwrites the files of
     * an earlier one.
     */
    private static KeyWriterGlobalStatus genesis(TransactionBox[] boxes) {
        return KeyWriterStatusUtility.initKeyWriterGlobalStatus(boxes, 0, 0, TkmCSBS.i().getDatabaseUIDD(), TkmCSBS.i().getSlotTime());
    }

    private static KeyWriterGlobalStatus next(KeyWriterGlobalStatus old, TransactionBox[] boxes, int slot) {
        // Gives each new status a random uid, so a later slot writes its files beside the older
        // ones and never over them; the epoch stays 0 and only the slot is chosen by the caller.
        return TkmOperations.goToNextStatus(old, boxes, 0, slot, UUID.randomUUID().toString(), TkmCSBS.i().getSlotTime());
    }

    private static void pushAndPersist(KeyWriterGlobalStatus kwGS, TransactionBox[] boxes) {
        // The transactions are applied in memory first and the status is saved afterwards, so the
        // files on disk hold the balances, stakes and nodes after the batch; balanceOnDisk relies
        // on this.
        TkmOperations.pushTransactions(kwGS, boxes);
        TkmOperations.persistGlobalStatus(kwGS);
    }

    private static TkmValidityBean result(KeyWriterGlobalStatus kwGS, TransactionBox box) {
        // Results are keyed by the box's sith, so two boxes made from the same JSON share one
        // entry; a box the status never handled gives null.
        return kwGS.getTransactionValidity().get(box.sith());
    }

    /**
     * The balance of the address as the status of the slot on disk holds it.
     */
    private static BalanceBean balanceOnDisk(KeyWriterGlobalStatus kwGS, String url64) {
        // Reads the BALANCE status bean back from its file under the status's own epoch, slot and
        // uid, so the check sees what persistGlobalStatus wrote and not the in-memory bean.
        KeyWriterStatusBean kwSB = KeyWriterStatusUtility.readStatusBeanFromFile(kwGS.getCurrentEpoch(), kwGS.getCurrentSlot(), kwGS.getCurrentUID(), FixedParameters.HexKeyWriter.BALANCE);
        KeyWriterBalancesBean query = TkmKeyWriter.getEmptyKWBalanceBean();
        // The query bean holds just this one address; retriveBalances returns a map keyed by the
        // hex form, which is why the address is converted before the lookup.
        TkmKeyWriter.putTransactionInBalanceQueryBean(query, url64);
        return TkmKeyWriter.retriveBalances(query, kwSB).get(TkmSignUtils.fromB64UrlToHEX(url64));
    }

    /**
     * The nodes of the slot on disk, by hex key, for the addresses of the boxes.
     */
    private static ConcurrentSkipListMap<String, NodeManagerBean> nodesOnDisk(KeyWriterGlobalStatus kwGS, TransactionBox[] boxes) {
        KeyWriterStatusBean kwSB = KeyWriterStatusUtility.readStatusBeanFromFile(kwGS.getCurrentEpoch(), kwGS.getCurrentSlot(), kwGS.getCurrentUID(), FixedParameters.HexKeyWriter.NODE);
        // The query bean is built from the boxes, so only the addresses those boxes name are
        // looked up in the NODE status read from disk.
        return TkmNodeManager.retriveNodeLinks(TkmNodeManager.getKeyWriterNodeManagerQueryBean(boxes), kwSB);
    }

    private static String hex(InstanceWalletKeystoreInterface wallet, int index) throws Exception {
        // Node maps and link lists hold hex keys, so the tests compare against the hex form of the
        // public key.
        return TkmSignUtils.fromB64UrlToHEX(wallet.getPublicKeyAtIndexURL64(index));
    }

    /**
     * TestHKW: the benchmark writer puts every requested balance in the bucket file named by the
     * first two hex digits of its address, and records each bucket by that file.
     */
    @Test
    @Order(1)
    void testHKWWritesEachBalanceInTheBucketOfItsHexPrefix() throws Exception {
        InstanceWalletKeyStoreBCED25519 iwks = new InstanceWalletKeyStoreBCED25519("tkm_tes_demo_wallet");
        InstanceWalletKeyStoreBCED25519 iwks2 = new InstanceWalletKeyStoreBCED25519("tkm_tes_demo_wallet2");
        ConcurrentSkipListMap<String, String> requestSet = new ConcurrentSkipListMap<>();
        for (int i = 0; i < 30; i++) {
            // Payment i goes from key i of the first wallet to key i of the second, with i green
            // and 1 red.
            TransactionBox tbox = TkmWallet.verifyTransactionIntegrity(TkmTextUtils.toJson(TkmWallet.createGenericTransaction(BuilderITB.pay(
                    iwks.getPublicKeyAtIndexURL64(i), iwks2.getPublicKeyAtIndexURL64(i), BigInteger.valueOf(i), BigInteger.ONE, "test " + i), iwks, i)));
            assertTrue(tbox.isValid());
            // Each entry maps the hex form of an address to its base64url form; the hex key
            // decides the bucket.
            requestSet.put(TkmSignUtils.fromByteArrayToHexString(TkmSignUtils.fromB64URLToByteArray(tbox.getItb().getFrom())), tbox.getItb().getFrom());
            requestSet.put(TkmSignUtils.fromByteArrayToHexString(TkmSignUtils.fromB64URLToByteArray(tbox.getItb().getTo())), tbox.getItb().getTo());
        }
        // The 30 senders and the 30 receivers are 60 different addresses, so no entry was
        // overwritten.
        assertEquals(60, requestSet.size());
        ConcurrentSkipListMap<String, Path> archive = new ConcurrentSkipListMap<>();
        // The writer is given an empty archive map, which it fills with the file of each bucket;
        // the loop further down reads those files back.
        TkmHexKeyWriter thkw = new TkmHexKeyWriter(archive, requestSet, TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(), TkmCSBS.i().getDatabaseUIDD());
        ConcurrentSkipListMap<String, BalanceBean> cslBB = new ConcurrentSkipListMap<>();
        int k = 0;
        for (String req : requestSet.keySet()) {
            // Keys are visited in sorted order, so address k gets k cubed green and k to the
            // fourth red; for example the third key gets 27 and 81. Each value is different, so a
            // balance stored in the wrong bucket would show.
            cslBB.put(req, new BalanceBean(null, requestSet.get(req), BigInteger.valueOf(++k).pow(3), BigInteger.valueOf(k).pow(4)));
        }
        thkw.updateBalances(cslBB, false);

        // The bucket directory of the state's current epoch, slot and database uid, which is where
        // the writer put the files.
        Path buckets = FileHelper.getKeyWriterBucketDirectory(TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(), TkmCSBS.i().getDatabaseUIDD(), FixedParameters.HexKeyWriter.BALANCE);
        for (String req : requestSet.keySet()) {
            // The bucket file is named by the first getDepth() hex digits of the key; with a depth
            // of 2, key "a3f0..." is found in file "a3".
            String bucket = FileHelper.readStringFromFile(buckets.resolve(req.substring(0, FixedParameters.HexKeyWriter.BALANCE.getDepth())));
            assertEquals(cslBB.get(req), TkmTextUtils.getListMapBalanceBeanFromJson(bucket).get(req));
            // each bucket is recorded by its file, which a later call reads
            String recorded = FileHelper.readStringFromFile(archive.get(req.substring(0, FixedParameters.HexKeyWriter.BALANCE.getDepth())));
            assertEquals(cslBB.get(req), TkmTextUtils.getListMapBalanceBeanFromJson(recorded).get(req));
        }
    }

    /**
     * TestKW: balances written and read back are equal; altered balances written under the next
     * status go to new bucket files, the old status still reads the old values, and the next
     * status file is read back from its own epoch, slot and uid.
     */
    @Test
    @Order(2)
    void testKWReadsBackWhatItWroteAndKeepsTheOldSlotUnchanged() throws Exception {
        // The assertions below fix the batch at 200 boxes that use 40 different addresses between
        // them.
        TransactionBox[] tbA = TransactionGenerator.fromJsonToTbox(TransactionGenerator.generateTransactionArray(200, TransactionType.PAY, "KW", 20, 20, 1000, 1000));
        assertEquals(200, tbA.length);
        for (TransactionBox tbox : tbA) {
            assertTrue(tbox.isValid());
        }
        // Creates an empty balance status bean for the state's epoch, slot and uid; the writes
        // below add its bucket files.
        KeyWriterStatusBean balanceKWSB = TkmKeyWriter.createBalanceStatusBean(TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(), TkmCSBS.i().getDatabaseUIDD());
        KeyWriterBalancesBean kwBB = TkmKeyWriter.getKeyWriterBalanceQueryBean(tbA);
        assertEquals(40, kwBB.getUrl64ToHexMapper().size());
        int k = 0;
        for (String url : kwBB.getUrl64ToHexMapper().keySet()) {
            // A known address accepts the bean and returns true. Address k gets k*1000 green and k
            // red, so the fifth gets 5000 and 5.
            assertTrue(kwBB.writeURL64Balance(url, new BalanceBean(null, url, BigInteger.valueOf(++k * 1000), BigInteger.valueOf(k))));
        }
        // An address the query bean does not map is refused with false, and nothing is stored for
        // it.
        assertFalse(kwBB.writeURL64Balance("not an address", new BalanceBean(null, "x", BigInteger.ONE, BigInteger.ONE)));
        TkmKeyWriter.updateBalances(kwBB, balanceKWSB);
        ConcurrentSkipListMap<String, BalanceBean> written = TkmKeyWriter.retriveBalances(kwBB, balanceKWSB);
        assertEquals(40, written.size());
        Map<String, BigInteger> oldGreen = new ConcurrentSkipListMap<>();
        for (Map.Entry<String, BalanceBean> entry : written.entrySet()) {
            // The values read back from the buckets equal the beans held in the query bean, keyed
            // by hex.
            assertEquals(kwBB.getBalanceBeanByHex(entry.getKey()), entry.getValue());
            oldGreen.put(entry.getKey(), entry.getValue().getGreenBalance());
        }

        Set<String> altered = new HashSet<>();
        for (String hexKey : kwBB.getHexToBalanceList().keySet()) {
            if (altered.size() < 20) {
                // getBalanceBeanByHex returns the bean held in the query bean, so raising it here
                // changes what the next updateBalances writes. The first 20 keys in iteration
                // order gain 10 green; for example 3000 becomes 3010.
                kwBB.getBalanceBeanByHex(hexKey).setGreenBalance(oldGreen.get(hexKey).add(BigInteger.TEN));
                altered.add(hexKey);
            }
        }
        // The next status bean starts from the old one under slot + 1 and a new uid, so the writes
        // that follow leave the old bean's files as they were.
        KeyWriterStatusBean balanceKWSB1 = KeyWriterStatusUtility.nextBalanceStatusBean(TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot() + 1, TkmCSBS.i().getDatabaseUIDD() + "_lol", balanceKWSB);
        TkmKeyWriter.updateBalances(kwBB, balanceKWSB1);
        // The new status bean is saved so it can be read back below by its own epoch, slot and
        // uid.
        KeyWriterStatusUtility.saveStatusBeanToFile(balanceKWSB1);

        KeyWriterStatusBean read = KeyWriterStatusUtility.readStatusBeanFromFile(balanceKWSB1.getEpoch(), balanceKWSB1.getSlot(), balanceKWSB1.getUid(), FixedParameters.HexKeyWriter.BALANCE);
        assertNotNull(read);
        // The bucket paths read from the file match those of the bean that was saved.
        assertEquals(balanceKWSB1.getArchivePathMap(), read.getArchivePathMap());
        ConcurrentSkipListMap<String, BalanceBean> newValues = TkmKeyWriter.retriveBalances(kwBB, read);
        ConcurrentSkipListMap<String, BalanceBean> oldValues = TkmKeyWriter.retriveBalances(kwBB, balanceKWSB);
        for (String hexKey : oldGreen.keySet()) {
            // Under the new status, the 20 altered addresses hold their old green plus 10 and the
            // other 20 hold the old value.
            assertEquals(altered.contains(hexKey) ? oldGreen.get(hexKey).add(BigInteger.TEN) : oldGreen.get(hexKey), newValues.get(hexKey).getGreenBalance());
            // The old status bean still reads every old value, because the new writes went to
            // other files.
            assertEquals(oldGreen.get(hexKey), oldValues.get(hexKey).getGreenBalance());
        }
    }

    /**
     * TestTKMBalances: every declaration and payment gets a result, even when the state's slot
     * begins after the transactions were made (the program makes them before its first call to
     * TkmCSBS.i(), which rounds the slot time), and the balances are written and their status
     * saved.
     */
    @Test
    @Order(3)
    void testTKMBalancesGivesEveryTransactionAResult() throws Exception {
        // The batch holds 50 declarations, each with a payment, which makes the 100 boxes counted
        // further down.
        TransactionBox[] tbA = TransactionGenerator.fromJsonToTbox(TransactionGenerator.generateTransactionArrayWithPay(50, TransactionType.DECLARATION, "balances", 20, 20, 1000, 1000));
        // The status gets a slot time taken from the current moment through getNext30Test, so the
        // transactions were made before the slot begins.
        KeyWriterGlobalStatus kwGS = KeyWriterStatusUtility.getEmptyGlobalStatus(TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(), TkmCSBS.i().getDatabaseUIDD(),
                TkmTimeUtils.getNext30Test(new Date()));
        // pushTransactions works on the status's balance query bean and status bean, so both are
        // set on it before the push.
        kwGS.setStatusBalance(TkmKeyWriter.createBalanceStatusBean(TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(), TkmCSBS.i().getDatabaseUIDD()));
        kwGS.setBalance(TkmKeyWriter.getKeyWriterBalanceQueryBean(tbA));
        TkmOperations.pushTransactions(kwGS, tbA);
        // The balances computed by the push are written to bucket files, and the bean is saved so
        // it can be read back from disk.
        TkmKeyWriter.updateBalances(kwGS.getBalance(), kwGS.getStatusBalance());
        KeyWriterStatusUtility.saveStatusBeanToFile(kwGS.getStatusBalance());

        assertEquals(100, tbA.length);
        for (TransactionBox tbox : tbA) {
            TkmValidityBean tvb = result(kwGS, tbox);
            assertNotNull(tvb, tbox.type() + " has no result");
            // The validity bean's error text is the message if the assertion fails.
            assertTrue(tvb.isValid(), tvb.getError());
        }
        KeyWriterStatusBean read = KeyWriterStatusUtility.readStatusBeanFromFile(TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(), TkmCSBS.i().getDatabaseUIDD(), FixedParameters.HexKeyWriter.BALANCE);
        // The whole map read back from disk equals the in-memory map, values included.
        assertEquals(kwGS.getBalance().getHexToBalanceList(), TkmKeyWriter.retriveBalances(kwGS.getBalance(), read));
    }

    /**
     * TestTkmGlobalStatus: the status built from a batch is saved, a status file for each kind
     * but the blocks, and the balance buckets hold every address of the batch.
     */
    @Test
    @Order(4)
    void testTkmGlobalStatusSavesTheStatusItBuilds() throws Exception {
        // The batch mixes declarations with payments, built by the SU variant of the generator.
        TransactionBox[] tbA = TransactionGenerator.fromJsonToTbox(TransactionGenerator.generateTransactionArrayWithPaySU(20, TransactionType.DECLARATION, "balances", 20, 20, 1000, 1000));
        KeyWriterGlobalStatus kwGS = KeyWriterStatusUtility.initKeyWriterGlobalStatus(tbA, TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(), TkmCSBS.i().getDatabaseUIDD(), TkmCSBS.i().getSlotTime());
        // Persisting the status writes one status file for each kind except BLOCKS; the loop below
        // checks this by reading them back.
        TkmOperations.persistGlobalStatus(kwGS);
        TkmCSBS.i().saveCSB();

        for (FixedParameters.HexKeyWriter type : FixedParameters.HexKeyWriter.values()) {
            // Reads under epoch 0 slot 0, which equals the state's epoch and slot here because the
            // state is still at its genesis slot.
            KeyWriterStatusBean read = KeyWriterStatusUtility.readStatusBeanFromFile(0, 0, TkmCSBS.i().getDatabaseUIDD(), type);
            if (type == FixedParameters.HexKeyWriter.BLOCKS) {
                assertNull(read);
            } else {
                assertNotNull(read, type.name());
            }
        }
        // The file of included transactions is written into the slot directory of epoch 0 slot 0.
        assertTrue(Files.isRegularFile(FileHelper.getSlotDirectory(0, 0).resolve(kwGS.getIncludedTB().getFileName())));
        KeyWriterStatusBean balances = KeyWriterStatusUtility.readStatusBeanFromFile(0, 0, TkmCSBS.i().getDatabaseUIDD(), FixedParameters.HexKeyWriter.BALANCE);
        KeyWriterBalancesBean addresses = TkmKeyWriter.getKeyWriterBalanceQueryBean(tbA);
        // Only the keys are compared: the buckets on disk cover every address the batch names.
        assertEquals(addresses.getHexToBalanceList().keySet(), TkmKeyWriter.retriveBalances(addresses, balances).keySet());
    }

    /**
     * TestTransactionInterferenceGraph: the buckets hold every transaction once, and no two
     * transactions of a bucket share an address.
     */
    @Test
    @Order(5)
    void testTransactionInterferenceGraphDealsNonInterferingBuckets() throws Exception {
        TransactionBox[] tbA = TransactionGenerator.fromJsonToTbox(TransactionGenerator.generateTransactionArray(100, TransactionType.PAY, "TIG", 20, 20, 1000, 1000));
        // The interference graph is shared through i(), so it is reset to drop boxes inserted by
        // earlier runs.
        TkmInterferenceGraph.i().resetInstance();
        for (TransactionBox tbox : tbA) {
            TkmInterferenceGraph.i().insert(tbox);
        }
        // updateIntList builds the groups of transactions that interfere, which the next two calls
        // read and split into buckets.
        TkmInterferenceGraph.i().updateIntList();
        List<Set<TransactionBox>> intListGr = TkmInterferenceGraph.i().getIntListGr();
        Map<Integer, ConcurrentSkipListSet<TransactionBox>> buckets = TkmInterferenceGraph.i().convertToNonInterfernceList(intListGr);

        int inGroups = 0;
        int maxgplen = 0;
        for (Set<TransactionBox> group : intListGr) {
            inGroups += group.size();
            maxgplen = Math.max(maxgplen, group.size());
        }
        // The sizes of the groups add up to the 100 boxes of the batch.
        assertEquals(100, inGroups);
        // There are as many buckets as the largest group has members; group sizes 3, 5 and 2 would
        // give 5 buckets.
        assertEquals(maxgplen, buckets.size());
        Set<TransactionBox> dealt = new HashSet<>();
        for (ConcurrentSkipListSet<TransactionBox> bucket : buckets.values()) {
            Set<String> addresses = new HashSet<>();
            for (TransactionBox tbox : bucket) {
                // Set.add returns false for a box already seen, so a box dealt into two buckets
                // fails here.
                assertTrue(dealt.add(tbox));
                // The non-short-circuit & runs both adds, so the receiver is recorded even when
                // the sender was already in the set.
                assertTrue(addresses.add(tbox.from()) & addresses.add(tbox.to()), "two transactions of a bucket share an address");
            }
        }
        assertEquals(100, dealt.size());
    }

    /**
     * MergeRightToLeft: in the genesis slot a duplicated move is applied once; the next slot loads
     * the balances the first one saved and spends from them; the printers take a box array with
     * empty places.
     */
    @Test
    @Order(6)
    void mergeRightToLeftLoadsTheSavedBalancesIntoTheNextSlot() throws Exception {
        InstanceWalletKeyStoreBCED25519 alice = new InstanceWalletKeyStoreBCED25519("alice_test_wallet");
        InstanceWalletKeyStoreBCED25519 bob = new InstanceWalletKeyStoreBCED25519("bob_test_wallet");
        String alice1 = alice.getPublicKeyAtIndexURL64(1);
        String bob0 = bob.getPublicKeyAtIndexURL64(0);
        String bob1 = bob.getPublicKeyAtIndexURL64(1);
        // Places 4 and 5 stay null; the printers further down are handed this array with its empty
        // places.
        TransactionBox[] transactions = new TransactionBox[6];
        // Alice declares 1,000,000,000,000 green from key 0 to key 1.
        transactions[0] = box(alice, 0, TransactionType.DECLARATION, alice.getPublicKeyAtIndexURL64(0), alice1, new BigInteger("1000000000000"), BigInteger.ZERO, "");
        // Bob declares 100,000,000,000 red to his key 1.
        transactions[1] = box(bob, 0, TransactionType.DECLARATION, bob0, bob1, BigInteger.ZERO, new BigInteger("100000000000"), "");
        TransactionBox bobMove = box(bob, 1, TransactionType.PAY, bob1, bob0, BigInteger.ZERO, new BigInteger("10000000000"), "");
        transactions[2] = bobMove;
        // A second box is built from the same JSON, so it has the same sith as bobMove.
        transactions[3] = TkmWallet.verifyTransactionIntegrity(bobMove.getTransactionJson());
        KeyWriterGlobalStatus kwGS = genesis(transactions);
        pushAndPersist(kwGS, transactions);
        InternalBlockBean block = TkmOperations.generateBlock(kwGS, transactions, null, 0, new Date(TkmCSBS.i().getSlotTime()));
        // Three transactions are included: the two declarations and one copy of the move.
        assertEquals(3, block.getTransactions().size());
        // Had both copies been applied, bob key 0 would hold 20,000,000,000 red and not
        // 10,000,000,000.
        assertEquals(new BigInteger("10000000000"), kwGS.getBalance().getBalanceBeanByURL64(bob0).getRedBalance());
        assertTrue(TkmTextUtils.prettyPrintTransactionsResults(transactions, kwGS).contains(bobMove.sith()));
        assertNotNull(TkmTextUtils.prettyPrintKeyWriterGlobalStatus(kwGS));

        // The green balance on disk after genesis; the next slot has to start from it.
        BigInteger aliceAfterGenesis = balanceOnDisk(kwGS, alice1).getGreenBalance();
        TransactionBox[] transactions1 = {box(alice, 1, TransactionType.PAY, alice1, alice.getPublicKeyAtIndexURL64(3), new BigInteger("1000000000"), BigInteger.ZERO, "")};
        KeyWriterGlobalStatus kwGS1 = next(kwGS, transactions1, 1);
        // The status of slot 1 is loaded with the balance the genesis slot saved.
        assertEquals(aliceAfterGenesis, kwGS1.getBalance().getBalanceBeanByURL64(alice1).getGreenBalance());
        pushAndPersist(kwGS1, transactions1);
        assertTrue(result(kwGS1, transactions1[0]).isValid());
        BigInteger fee = TransactionFeeCalculator.totalFee(TransactionFeeCalculator.getFeeBean(transactions1[0]));
        // The sender loses the payment and its fee. With a genesis balance B, key 1 ends at B -
        // 1,000,000,000 - fee.
        assertEquals(aliceAfterGenesis.subtract(new BigInteger("1000000000")).subtract(fee), balanceOnDisk(kwGS1, alice1).getGreenBalance());
        // The receiver gets the whole 1,000,000,000, so the fee is taken from the sender alone.
        assertEquals(new BigInteger("1000000000"), balanceOnDisk(kwGS1, alice.getPublicKeyAtIndexURL64(3)).getGreenBalance());
    }

    /**
     * TkmTestOneThird: stakes are accepted up to the holder's balance, a stake undo in the next
     * slot drops the holder's bets, a payment of that slot reaches the state built after it, and
     * the stake distribution is printed to the chain folder.
     */
    @Test
    @Order(7)
    void tkmTestOneThirdAcceptsBetsUndoesThemAndChainsTheSlots() throws Exception {
        InstanceWalletKeyStoreBCED25519 aliceKeys = new InstanceWalletKeyStoreBCED25519("alice_test_wallet");
        InstanceWalletKeyStoreBCED25519 malloryKeys = new InstanceWalletKeyStoreBCED25519("mallory_test_wallet");
        InstanceWalletKeyStoreBCED25519 charlieKeys = new InstanceWalletKeyStoreBCED25519("charlie_test_wallet");
        String alice1 = aliceKeys.getPublicKeyAtIndexURL64(1);
        String mallory0 = malloryKeys.getPublicKeyAtIndexURL64(0);
        String charlie0 = charlieKeys.getPublicKeyAtIndexURL64(0);
        // Alice declares 1,000,000,000,000 green and stakes twice on herself, once 200,000,000,000
        // and once 199 TK. Mallory declares 250 TK and asks to stake 10,000 TK.
        TransactionBox[] tmp = {
            box(aliceKeys, 0, TransactionType.DECLARATION, aliceKeys.getPublicKeyAtIndexURL64(0), alice1, new BigInteger("1000000000000"), BigInteger.ZERO, ""),
            box(aliceKeys, 1, TransactionType.STAKE, alice1, alice1, new BigInteger("200000000000"), null, ""),
            box(aliceKeys, 1, TransactionType.STAKE, alice1, alice1, TkmTK.unitTK(199), null, "too low 199"),
            box(malloryKeys, 0, TransactionType.DECLARATION, mallory0, mallory0, TkmTK.unitTK(250), BigInteger.ZERO, ""),
            box(malloryKeys, 0, TransactionType.STAKE, mallory0, mallory0, TkmTK.unitTK(10000), null, "")};
        // The overflow assignments are added after the five boxes so that the nodes exist for the
        // distribution below.
        TransactionBox[] tbU = ArrayUtils.addAll(tmp, TransactionGenerator.fromJsonToTbox(TransactionGenerator.generateAssignOverflowTransactionArray()));
        KeyWriterGlobalStatus kwGS = genesis(tbU);
        pushAndPersist(kwGS, tbU);
        ConcurrentSkipListMap<String, BigInteger> covered = new ConcurrentSkipListMap<>();
        for (AcceptedBetByHolderBean bet : TkmStakeBeanHelper.getAcceptedBetByHolderAtPointInTime(0, 0, TkmCSBS.i().getDatabaseUIDD())) {
            // Sums every bet a holder has covered at epoch 0 slot 0.
            covered.put(bet.getHolderAddressURL64(), bet.getCoveredBets().values().stream().reduce(BigInteger.ZERO, BigInteger::add));
        }
        // Both of Alice's stakes count: 200,000,000,000 plus 199 TK equals 399 TK, so one TK is
        // 1,000,000,000 here.
        assertEquals(TkmTK.unitTK(399), covered.get(alice1));
        // Mallory's covered bets equal her green balance and not the 10,000 TK she asked for.
        assertEquals(kwGS.getBalance().getBalanceBeanByURL64(mallory0).getGreenBalance(), covered.get(mallory0));
        TkmOperations.generateBlock(kwGS, tbU, null, 0, new Date(TkmCSBS.i().getSlotTime()));
        // Printing the distribution writes the "distribution" file to the chain folder and
        // stakeDistribution.LSD to the default application folder, which the next two lines check.
        TkmTestOneThird.printStakeDistribution(NodeManagerUtils.applyStakeDistribution());
        assertTrue(Files.isRegularFile(FileHelper.getChainDirectory().resolve("distribution")));
        assertTrue(Files.isRegularFile(FileHelper.getDefaultApplicationDirectoryPath().resolve("stakeDistribution.LSD")));

        // In slot 1 Alice undoes her stakes and pays 5,000,000,000 green to Charlie, both from her
        // key 1.
        TransactionBox[] tmp1 = {
            box(aliceKeys, 1, TransactionType.STAKE_UNDO, alice1, null, null, null, ""),
            box(aliceKeys, 1, TransactionType.PAY, alice1, charlie0, new BigInteger("5000000000"), BigInteger.ZERO, "alice to charlie 5")};
        KeyWriterGlobalStatus kwGS1 = next(kwGS, tmp1, 1);
        pushAndPersist(kwGS1, tmp1);
        for (TransactionBox tbox : tmp1) {
            assertTrue(result(kwGS1, tbox).isValid(), result(kwGS1, tbox).getError());
        }
        // The bets saved for slot 1 under that slot's uid no longer name Alice as a holder.
        for (AcceptedBetByHolderBean bet : TkmStakeBeanHelper.getAcceptedBetByHolderAtPointInTime(0, 1, kwGS1.getCurrentUID())) {
            assertFalse(bet.getHolderAddressURL64().equals(alice1), "the undone bets are still accepted");
        }

        // Slot 7892 is built from slot 1 and saved without a push, so the boxes passed in are not
        // applied a second time.
        KeyWriterGlobalStatus kwGS2 = next(kwGS1, tmp1, 7892);
        TkmOperations.persistGlobalStatus(kwGS2);
        // Charlie's payment from slot 1 is carried into the state built after it.
        assertEquals(new BigInteger("5000000000"), balanceOnDisk(kwGS2, charlie0).getGreenBalance());
        // Alice's balance is the same in both slots, since nothing was applied in the later one.
        assertEquals(balanceOnDisk(kwGS1, alice1), balanceOnDisk(kwGS2, alice1));
    }

    /**
     * TestNMW: overflows assigned to mains in one slot, unassigned in the next and deregistered in
     * the third, as the node records on disk show; the readers and printers of the first slot run.
     */
    @Test
    @Order(8)
    void testNMWAssignsUnassignsAndDeregistersOverflows() throws Exception {
        TransactionBox[] tbA = TransactionGenerator.fromJsonToTbox(TransactionGenerator.generateAssignOverflowTransactionArray());
        ConcurrentSkipListSet<String> addrs = new ConcurrentSkipListSet<>();
        for (TransactionBox tbox : tbA) {
            // Collects the sender addresses for the link lookup below.
            addrs.add(tbox.from());
        }
        KeyWriterGlobalStatus kwGS = genesis(tbA);
        pushAndPersist(kwGS, tbA);
        // Runs the link lookup over those addresses for epoch 0 slot 0; the test only needs it to
        // complete.
        TkmNodeManager.getLinkByAddr(addrs, 0, 0, TkmCSBS.i().getDatabaseUIDD());
        TkmOperations.generateBlock(kwGS, tbA, null, 0, new Date(TkmCSBS.i().getSlotTime()));
        TkmTestOneThird.printStakeDistribution(NodeManagerUtils.applyStakeDistribution());
        TestTkmPayBack.printHolderStakesByTarget(NodeManagerUtils.getHolderStakesByTarget());

        // The fixed wallet names used by the generator's node arrays, rebuilt here to get their
        // keys.
        InstanceWalletKeystoreInterface[] mains = {new InstanceWalletKeyStoreBCED25519("fixed_main0"), new InstanceWalletKeyStoreBCED25519("fixed_main1")};
        InstanceWalletKeystoreInterface[] overflows = new InstanceWalletKeystoreInterface[4];
        for (int i = 0; i < 4; i++) {
            overflows[i] = new InstanceWalletKeyStoreBCED25519("fixed_overflow" + i);
        }
        ConcurrentSkipListMap<String, NodeManagerBean> nodes = nodesOnDisk(kwGS, tbA);
        for (int i = 0; i < 4; i++) {
            // Overflow i is linked to main i % 2: overflows 0 and 2 to main 0, and overflows 1 and
            // 3 to main 1. Each side lists the other.
            assertEquals(List.of(hex(mains[i % 2], 0)), nodes.get(hex(overflows[i], 0)).getHashLinkedNode());
            assertTrue(nodes.get(hex(mains[i % 2], 0)).getHashLinkedNode().contains(hex(overflows[i], 0)));
        }

        TransactionBox[] tbA2 = TransactionGenerator.fromJsonToTbox(TransactionGenerator.generateUnassignOverflowTransactionArray());
        KeyWriterGlobalStatus kwGS1 = next(kwGS, tbA2, 1);
        pushAndPersist(kwGS1, tbA2);
        // The lookup uses the addresses of the first batch, so it finds the 2 mains and the 4
        // overflows, all with empty link lists.
        nodes = nodesOnDisk(kwGS1, tbA);
        assertEquals(6, nodes.size());
        for (NodeManagerBean node : nodes.values()) {
            assertTrue(node.getHashLinkedNode().isEmpty());
        }

        TransactionBox[] tbA3 = TransactionGenerator.fromJsonToTbox(TransactionGenerator.generateDeregisterOverflowTransactionArray());
        KeyWriterGlobalStatus kwGS2 = next(kwGS1, tbA3, 2);
        pushAndPersist(kwGS2, tbA3);
        nodes = nodesOnDisk(kwGS2, tbA);
        // After deregistration only the two mains are left on disk.
        assertEquals(Set.of(hex(mains[0], 0), hex(mains[1], 0)), nodes.keySet());
    }

    /**
     * TestTKMFullBalances: declared balances are found in the genesis status and loaded into the
     * next one; payments from an undeclared wallet, the sender signing, get a result and are not
     * included.
     */
    @Test
    @Order(9)
    void testTKMFullBalancesFindsTheDeclaredBalancesAndRejectsEmptyWallets() throws Exception {
        // Ten wallets, each declaring to its own key 0 with its own random amounts.
        int n = 10;
        InstanceWalletKeyStoreBCED25519[] wallets = new InstanceWalletKeyStoreBCED25519[n];
        Integer[] keyIndex = new Integer[n];
        TransactionType[] types = new TransactionType[n];
        String[] from = new String[n];
        BigInteger[] green = new BigInteger[n];
        BigInteger[] red = new BigInteger[n];
        String[] messages = new String[n];
        for (int i = 0; i < n; i++) {
            wallets[i] = new InstanceWalletKeyStoreBCED25519("TestBalances_" + i);
            keyIndex[i] = 0;
            types[i] = TransactionType.DECLARATION;
            from[i] = wallets[i].getPublicKeyAtIndexURL64(0);
            // Green and red are drawn between 1,000,000,000 and 10,000,000,000,000, so each
            // declaration has amounts of its own to compare.
            green[i] = TransactionGenerator.pickABigNumberInRange(new BigInteger("1000000000"), new BigInteger("10000000000000"));
            red[i] = TransactionGenerator.pickABigNumberInRange(new BigInteger("1000000000"), new BigInteger("10000000000000"));
            messages[i] = "Declaration " + (i + 1);
        }
        TransactionBox[] tBoxDeclarations = TransactionGenerator.fromJsonToTbox(
                TransactionGenerator.generateTransactionArrayWithPersonalizedValues(wallets, keyIndex, types, from, from, green, red, messages));
        KeyWriterGlobalStatus kwGS = genesis(tBoxDeclarations);
        pushAndPersist(kwGS, tBoxDeclarations);
        TkmOperations.generateBlock(kwGS, tBoxDeclarations, null, 0, new Date(TkmCSBS.i().getSlotTime()));
        KeyWriterGlobalStatus kwGS1 = next(kwGS, tBoxDeclarations, 1);
        for (int i = 0; i < n; i++) {
            assertTrue(tBoxDeclarations[i].isValid());
            // The genesis status and the status of slot 1, which is loaded from it, hold the same
            // declared amounts.
            for (KeyWriterGlobalStatus status : new KeyWriterGlobalStatus[]{kwGS, kwGS1}) {
                BalanceBean bal = status.getBalance().getBalanceBeanByURL64(tBoxDeclarations[i].to());
                assertEquals(green[i], bal.getGreenBalance());
                assertEquals(red[i], bal.getRedBalance());
            }
        }

        InstanceWalletKeyStoreBCED25519 emptyWallet = new InstanceWalletKeyStoreBCED25519("TestTKMemptyWallet");
        InstanceWalletKeyStoreBCED25519 smallWallet = new InstanceWalletKeyStoreBCED25519("TestTKMsmallWallet");
        String to = wallets[0].getPublicKeyAtIndexURL64(0);
        // Two payments from a wallet that never declared, one of 1 green and one of 1 red, and a
        // payment of 1 green from a second undeclared wallet.
        TransactionBox[] scenarios = {
            box(emptyWallet, 0, TransactionType.PAY, emptyWallet.getPublicKeyAtIndexURL64(0), to, BigInteger.ONE, BigInteger.ZERO, "Not enough green coin"),
            box(emptyWallet, 0, TransactionType.PAY, emptyWallet.getPublicKeyAtIndexURL64(0), to, BigInteger.ZERO, BigInteger.ONE, "Not enough red coin"),
            box(smallWallet, 0, TransactionType.PAY, smallWallet.getPublicKeyAtIndexURL64(0), to, BigInteger.ONE, BigInteger.ZERO, "Not enough green coin for fee")};
        for (TransactionBox scenario : scenarios) {
            assertTrue(scenario.isValid());
            TransactionBox[] one = {scenario};
            // Each scenario gets a status of its own, so its result does not mix with the others.
            KeyWriterGlobalStatus status = genesis(one);
            pushAndPersist(status, one);
            assertFalse(result(status, scenario).isIncluded());
            // All three fail on the fee, so the printed result reads "CAN NOT PAY FEE" even for
            // the red payment.
            assertTrue(TkmTextUtils.prettyPrintTransactionsResults(one, status).contains("CAN NOT PAY FEE"));
        }
    }

    /**
     * The wallets of TestTkmPayBack, TestTkmPayBackOverflow and TestTkmSkippedRunner, with fewer
     * of each kind: the holders declare green, mains and overflows red, the nodes register, the
     * overflows are assigned and the holders stake on the mains.
     */
    private static TransactionBox[] payBackBatch(InstanceWalletKeystoreInterface[] stakeholders, InstanceWalletKeystoreInterface[] overflows, InstanceWalletKeystoreInterface[] main) {
        // The groups are concatenated in this order: declarations, then registrations, then
        // assignments, then stakes. The count checked in the payback test follows from it.
        return TransactionGenerator.fromJsonToTbox(TransactionGenerator.mergeStringArrays(
                TransactionGenerator.generateStakeholderDeclarations(stakeholders),
                TransactionGenerator.generateRedWalletsDeclarations(main),
                TransactionGenerator.generateRedWalletsDeclarations(overflows),
                TransactionGenerator.generateRegisterMain(main),
                TransactionGenerator.generateRegisterOverflow(overflows),
                TransactionGenerator.generateAssignOverflowToMain(main, overflows),
                TransactionGenerator.generateStakeToMain(main, stakeholders)));
    }

    /**
     * TestTkmPayBack: in one block every declaration, registration, assignment and stake is valid
     * and included, and the sample key gives its hashes and sorting number.
     */
    @Test
    @Order(10)
    void testTkmPayBackIncludesTheWholeNodeSetup() throws Exception {
        InstanceWalletKeystoreInterface[] stakeholders = TransactionGenerator.generateWalletList("stakeholder", 6, KeyContexts.WalletCypher.Ed25519BC);
        InstanceWalletKeystoreInterface[] overflows = TransactionGenerator.generateWalletList("overflow", 4, KeyContexts.WalletCypher.Ed25519BC);
        InstanceWalletKeystoreInterface[] main = TransactionGenerator.generateWalletList("main", 2, KeyContexts.WalletCypher.Ed25519BC);
        TransactionBox[] boxes = payBackBatch(stakeholders, overflows, main);
        // One declaration per holder, main and overflow, one registration per main and per
        // overflow, one assignment per overflow and one stake per holder: 6+2+4+2+4+4+6 = 28.
        assertEquals(6 + 2 + 4 + 2 + 4 + 4 + 6, boxes.length);
        KeyWriterGlobalStatus kwGS = genesis(boxes);
        pushAndPersist(kwGS, boxes);
        InternalBlockBean block = TkmOperations.generateBlock(kwGS, boxes, null, 0, new Date(TkmCSBS.i().getSlotTime()));
        for (TransactionBox tbox : boxes) {
            TkmValidityBean tvb = result(kwGS, tbox);
            // The validity bean's error text and the box type make up the failure message.
            assertTrue(tvb.isValid() && tvb.isIncluded(), tbox.type() + " " + tvb.getError());
        }
        // Every box of the batch made it into the block.
        assertEquals(boxes.length, block.getTransactions().size());
        // Main 0 lists overflows 0 and 2, following the same i % 2 pattern as the fixed wallets.
        assertEquals(Set.of(hex(overflows[0], 0), hex(overflows[2], 0)), new HashSet<>(kwGS.getNodeManager().getNodeManagerBeanByURL64(main[0].getPublicKeyAtIndexURL64(0)).getHashLinkedNode()));

        String sample = stakeholders[0].getPublicKeyAtIndexURL64(0);
        // A SHA-256 hash in hex is 64 lowercase digits.
        assertTrue(TkmSignUtils.Hash256ToHex(sample).matches("[0-9a-f]{64}"));
        // The sorting string made from the hash holds decimal digits only.
        assertTrue(TkmTextUtils.getSortingString(TkmSignUtils.Hash256(sample)).matches("[0-9]+"));
    }

    /**
     * TestTkmPayBackOverflow: with qTESLA wallets, the stakes on the mains give the distribution
     * of the epoch's 24,000 slots among the overflows assigned to the staked mains, and it is
     * printed.
     */
    @Test
    @Order(11)
    void testTkmPayBackOverflowDistributesTheSlotsAmongTheOverflowsOfTheStakedMains() throws Exception {
        // Three holders, two overflows and two mains, all with qTESLA keys.
        InstanceWalletKeystoreInterface[] stakeholders = TransactionGenerator.generateWalletList("stakeholder_main", 3, KeyContexts.WalletCypher.BCQTESLA_PS_1);
        InstanceWalletKeystoreInterface[] overflows = TransactionGenerator.generateWalletList("overflow_main", 2, KeyContexts.WalletCypher.BCQTESLA_PS_1);
        InstanceWalletKeystoreInterface[] main = TransactionGenerator.generateWalletList("main_main", 2, KeyContexts.WalletCypher.BCQTESLA_PS_1);
        TransactionBox[] boxes = payBackBatch(stakeholders, overflows, main);
        KeyWriterGlobalStatus kwGS = genesis(boxes);
        pushAndPersist(kwGS, boxes);
        TkmOperations.generateBlock(kwGS, boxes, null, 0, new Date(TkmCSBS.i().getSlotTime()));
        // The state is saved before applyStakeDistribution, which works from it.
        TkmCSBS.i().saveCSB();

        ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> distribution = NodeManagerUtils.applyStakeDistribution();
        TkmTestOneThird.printStakeDistribution(distribution);
        // Only overflows receive slots, and both overflows here receive some.
        assertEquals(Set.of(overflows[0].getPublicKeyAtIndexURL64(0), overflows[1].getPublicKeyAtIndexURL64(0)), distribution.keySet());
        Set<Integer> slots = new HashSet<>();
        for (ConcurrentSkipListSet<Integer> nodeSlots : distribution.values()) {
            slots.addAll(nodeSlots);
        }
        // The overflows' slot sets together cover 24,000 different slot numbers.
        assertEquals(24000, slots.size());
        // holders 0 and 2 stake on main 0, whose overflow is overflow 0; holder 1 on main 1
        int overflow0 = distribution.get(overflows[0].getPublicKeyAtIndexURL64(0)).size();
        // Two thirds of 24,000 is 16,000; the bounds of 12,000 and 20,000 leave room for spread
        // around that value.
        assertTrue(overflow0 > 12000 && overflow0 < 20000, "overflow 0 has " + overflow0 + " slots for two thirds of the stake");
    }

    /**
     * Link lists are stored as hex, so the base64url names passed in are converted before they are
     * set.
     */
    private static NodeManagerBean node(String url64, KeyContexts.AddressType type, String... linkedUrl64) {
        NodeManagerBean node = new NodeManagerBean();
        node.setPublicKey(url64);
        node.setType(type);
        node.setHashLinkedNode(Arrays.stream(linkedUrl64).map(TkmSignUtils::fromB64UrlToHEX).collect(Collectors.toList()));
        return node;
    }

    /**
     * The covered bets are copied into a new sorted concurrent map before they are set on the
     * bean.
     */
    private static AcceptedBetByHolderBean holderBets(String holder, Map<String, BigInteger> covered) {
        AcceptedBetByHolderBean bets = new AcceptedBetByHolderBean();
        bets.setHolderAddressURL64(holder);
        bets.setCoveredBets(new ConcurrentSkipListMap<>(covered));
        return bets;
    }

    /**
     * The accepted bets behind /acceptedbets, /mainlist and the payback programs: a holder's bets
     * on a main and on its overflow both count, a linked node without links of its own is passed
     * over, a main without overflows gets no slot share, and a main that bets on a main before it
     * keeps that bet.
     */
    @Test
    @Order(11)
    void stakeManagementCountsEveryBetOfAHolderAndOfAMain() throws Exception {
        ConcurrentSkipListMap<String, NodeManagerBean> links = new ConcurrentSkipListMap<>();
        // MAIN links to OVER and to GONE, and GONE has no entry of its own in the map.
        links.put(TkmSignUtils.fromB64UrlToHEX("MAIN"), node("MAIN", KeyContexts.AddressType.MAIN, "OVER", "GONE"));
        // OVER links back to MAIN.
        links.put(TkmSignUtils.fromB64UrlToHEX("OVER"), node("OVER", KeyContexts.AddressType.OVERFLOW, "MAIN"));
        ConcurrentSkipListMap<String, BigInteger> stakes = new ConcurrentSkipListMap<>(Map.of("MAIN", BigInteger.valueOf(100), "OVER", BigInteger.valueOf(70)));
        ConcurrentSkipListSet<AcceptedBetByHolderBean> bets = new ConcurrentSkipListSet<>(List.of(
                holderBets("HOLD", Map.of("MAIN", BigInteger.valueOf(100), "OVER", BigInteger.valueOf(50))),
                holderBets("HOLE", Map.of("OVER", BigInteger.valueOf(20)))));
        // Under MAIN, HOLD counts 100 on MAIN plus 50 on its overflow, 150 in all; HOLE counts its
        // 20 on OVER. GONE adds nothing.
        assertEquals(Map.of("HOLD", BigInteger.valueOf(150), "HOLE", BigInteger.valueOf(20)),
                StakeManagement.getConsolidatedAcceptedBetsByMain(links, stakes, bets).get(TkmSignUtils.fromB64UrlToHEX("MAIN")).getAcceptedBet());

        ConcurrentSkipListMap<String, BigInteger> mainStakes = new ConcurrentSkipListMap<>(Map.of("MAIN", BigInteger.valueOf(100), "LONE", BigInteger.valueOf(40)));
        // LONE has no overflow and gets no share, so MAIN's 100 goes wholly to its overflow OVER.
        assertEquals(Map.of("OVER", BigInteger.valueOf(100)), StakeManagement.getStakeDistribution(null, null, mainStakes, links, BigInteger.valueOf(30)));

        AcceptedBetByTargetBean onA = new AcceptedBetByTargetBean();
        onA.setTargetUrl64Addr("AAAA");
        // AAAA has accepted a bet of 10 from BBBB.
        onA.setAcceptedBet(new ConcurrentSkipListMap<>(Map.of("BBBB", BigInteger.TEN)));
        AcceptedBetByTargetBean onB = new AcceptedBetByTargetBean();
        onB.setTargetUrl64Addr("BBBB");
        // BBBB has accepted a bet of 1 from CCCC.
        onB.setAcceptedBet(new ConcurrentSkipListMap<>(Map.of("CCCC", BigInteger.ONE)));
        ConcurrentSkipListMap<String, AcceptedBetByTargetBean> byMain = new ConcurrentSkipListMap<>(Map.of(
                TkmSignUtils.fromB64UrlToHEX("AAAA"), onA, TkmSignUtils.fromB64UrlToHEX("BBBB"), onB));
        KeyWriterStatusBean kwSB = new KeyWriterStatusBean();
        kwSB.setEpoch(0);
        // The result is keyed by the reward sorting hash of the epoch 0 seed and the address, so
        // BBBB is looked up under that key.
        HolderStakesByTargetBean b = StakeManagement.getHolderStakesByTarget(null, kwSB, byMain).get(TkmTextUtils.rewardSortingStringHash(TkmCSBS.i().getEpochSeed(0), "BBBB"));
        assertTrue(b.IsMain());
        // BBBB's own bet of 10 on AAAA is kept among its terminal bets, while the 1 it received
        // from CCCC is not listed there.
        assertEquals(Map.of("AAAA", BigInteger.TEN), b.getTerminalBetsByTarget());
    }

    /**
     * TestTkmSkippedRunner: the state stepped past slot 16,000 of the epoch runs the reward
     * distribution, which writes the holder stakes, the epoch weight and the slot distribution
     * next to the status of the epoch's one-third record. It moves the chain state, so it runs
     * after the other program tests.
     */
    @Test
    @Order(12)
    void testTkmSkippedRunnerWritesTheDistributionFilesAtSlot16000() throws Exception {
        // The state is set to not skipped before it is stepped forward below.
        TkmCSBS.i().setSkippedState(false);
        InstanceWalletKeystoreInterface[] stakeholders = TransactionGenerator.generateWalletList("stakeholder", 6, KeyContexts.WalletCypher.Ed25519BC);
        InstanceWalletKeystoreInterface[] overflows = TransactionGenerator.generateWalletList("overflow", 4, KeyContexts.WalletCypher.Ed25519BC);
        InstanceWalletKeystoreInterface[] main = TransactionGenerator.generateWalletList("main", 2, KeyContexts.WalletCypher.Ed25519BC);
        TransactionBox[] boxes = payBackBatch(stakeholders, overflows, main);
        KeyWriterGlobalStatus kwGS = genesis(boxes);
        pushAndPersist(kwGS, boxes);
        TkmOperations.generateBlock(kwGS, boxes, null, 0, new Date(TkmCSBS.i().getSlotTime()));
        // The state is saved with the block's stakes before it is stepped forward.
        TkmCSBS.i().saveCSB();

        // The first one-third record gives the epoch, slot and uid under which the distribution
        // files are written.
        OneThirdRecord record = TkmCSBS.i().getOneThirdRecord().get(0);
        Path slotDirectory = FileHelper.getSlotDirectory(record.getEpoch(), record.getSlot());
        TkmCSBS.i().goToNextStatus(new ESBean(0, 7998), false);
        TkmCSBS.i().goToNextStatus(new ESBean(0, 8998), false);
        // At slot 8998 the slot distribution has not been written yet.
        assertFalse(Files.exists(slotDirectory.resolve(record.getUid() + ".VRF")));
        // Stepping to 16098 passes slot 16,000 and starts the reward distribution.
        TkmCSBS.i().goToNextStatus(new ESBean(0, 16098), false);

        // The epoch weight file holds 6000 TK for this batch.
        assertEquals(TkmTK.unitTK(6000), TkmTextUtils.getBigIntegerFromJson(FileHelper.readStringFromFile(slotDirectory.resolve(record.getUid() + ".EPOCH_WEIGHT"))));
        assertTrue(Files.isRegularFile(slotDirectory.resolve(record.getUid() + ".HSBT")));
        ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> vrf = TkmTextUtils.getListMapVrfDistributionBeanFromJson(FileHelper.readStringFromFile(slotDirectory.resolve(record.getUid() + ".VRF")));
        Set<String> overflowKeys = new HashSet<>();
        for (InstanceWalletKeystoreInterface overflow : overflows) {
            overflowKeys.add(overflow.getPublicKeyAtIndexURL64(0));
        }
        assertEquals(overflowKeys, vrf.keySet());
        // The four overflows together hold 24,000 slots, so no slot is given twice.
        assertEquals(24000, vrf.values().stream().mapToInt(Set::size).sum());
        // The record is marked as having triggered the distribution update.
        assertTrue(TkmCSBS.i().getOneThirdRecord().get(0).isUpdateDistributionTriggered());
    }

    /**
     * A status loaded from disk answers the over-the-limit lookup; block ids are queried each under
     * the hash of its own id; a stake undo saved on disk and absent from a fresh query bean is kept
     * by its writer; a stake read from disk is taken into a status that lacks it.
     */
    @Test
    @Order(14)
    void keyWriterQueriesKeepEachAddressAndWhatDiskHolds() throws Exception {
        InstanceWalletKeyStoreBCED25519 alice = new InstanceWalletKeyStoreBCED25519("alice_test_wallet");
        String alice1 = alice.getPublicKeyAtIndexURL64(1);
        TransactionBox[] tbA = {
            box(alice, 0, TransactionType.DECLARATION, alice.getPublicKeyAtIndexURL64(0), alice1, new BigInteger("1000000000000"), BigInteger.ZERO, ""),
            box(alice, 1, TransactionType.STAKE, alice1, alice1, new BigInteger("200000000000"), null, ""),
            box(alice, 1, TransactionType.STAKE_UNDO, alice1, null, null, null, "")};
        KeyWriterGlobalStatus kwGS = genesis(tbA);
        pushAndPersist(kwGS, tbA);
        // The status is loaded back from disk by epoch, slot, uid and slot time.
        KeyWriterGlobalStatus loaded = KeyWriterStatusUtility.loadKeyWriterGlobalStatus(0, 0, kwGS.getCurrentUID(), kwGS.getSlotTime());
        // No balance in the loaded status is over the limit.
        assertTrue(TkmKeyWriter.retriveBalancesOverTheLimit(loaded).isEmpty());

        String[] ids = {"E0S1", "E0S2"};
        KeyWriterBlocksBean blocks = TkmKeyWriter.getKeyWriterQueryBlockBean(ids);
        for (String id : ids) {
            // Each block id is found again under the hex hash of its own id, so the two ids do not
            // share an entry.
            assertEquals(id, blocks.getHexToBase64URLMapper().get(TkmTextUtils.getBlocksIdStringHexHash(id)));
        }

        // The flag passed as true builds the stake undo query from the boxes.
        KeyWriterStakeUndoBean undoQuery = TkmKeyWriter.getKeyWriterStakeUndoQueryBean(tbA, true);
        TkmStakeUndoKeyWriter.updateStakeUndo(undoQuery, kwGS.getStatusStakeUndo());
        // The stake undo read back through the saved status equals the one in memory.
        assertEquals(kwGS.getStakeUndo().getHexToStakeUndoList(), TkmStakeUndoKeyWriter.retriveStakeUndo(undoQuery, kwGS.getStatusStakeUndo()));

        // The stake is read from the files of the genesis status.
        ConcurrentSkipListMap<String, StakeBean> stakeOnDisk = TkmKeyWriter.retriveStake(TkmKeyWriter.getKeyWriterStakeQueryBean(tbA, true), kwGS.getStatusStake());
        // The fresh status is built from an empty array, so it holds no stake before the
        // overwrite.
        KeyWriterGlobalStatus fresh = genesis(new TransactionBox[0]);
        TkmKeyWriter.overwriteStakeLeftToRight(fresh, stakeOnDisk);
        // assertSame shows the status now holds the very bean read from disk, not a copy of it.
        assertSame(stakeOnDisk.get(hex(alice, 1)), fresh.getStake().getStakeBeanByHex(hex(alice, 1)));
    }

    /**
     * TestNMW's node records: the link lookup skips a word that is no key and finds nothing in a
     * slot with no node status; deregistrations written by updateNodeLinksDeregister drop the
     * overflows from disk, also when sent again.
     */
    @Test
    @Order(15)
    void nodeLinksSkipWhatIsMissingAndDeregistrationsDropTheOverflows() throws Exception {
        TransactionBox[] tbA = TransactionGenerator.fromJsonToTbox(TransactionGenerator.generateAssignOverflowTransactionArray());
        KeyWriterGlobalStatus kwGS = genesis(tbA);
        pushAndPersist(kwGS, tbA);
        // A word that is not an address is looked up along with the first sender.
        ConcurrentSkipListSet<String> addrs = new ConcurrentSkipListSet<>(Set.of("not an address", tbA[0].from()));
        // Slot 0 has a saved node status, so the lookup reads it.
        TkmNodeManager.getLinkByAddr(addrs, 0, 0, kwGS.getCurrentUID());
        // Slot 1 has no node status yet, since the chain was emptied before this test; the call
        // has to finish without one.
        TkmNodeManager.getLinkByAddr(addrs, 0, 1, kwGS.getCurrentUID());

        TransactionBox[] tbA3 = TransactionGenerator.fromJsonToTbox(TransactionGenerator.generateDeregisterOverflowTransactionArray());
        KeyWriterGlobalStatus kwGS1 = next(kwGS, tbA3, 1);
        // The deregistrations are applied in memory only; updateNodeLinksDeregister then writes
        // them to disk.
        TkmOperations.pushTransactions(kwGS1, tbA3);
        TkmNodeManager.updateNodeLinksDeregister(kwGS1);
        KeyWriterGlobalStatus kwGS2 = next(kwGS1, tbA3, 2);
        // Slot 2 writes the same deregistrations again, since it was built from the same boxes.
        TkmNodeManager.updateNodeLinksDeregister(kwGS2);
        InstanceWalletKeystoreInterface[] mains = {new InstanceWalletKeyStoreBCED25519("fixed_main0"), new InstanceWalletKeyStoreBCED25519("fixed_main1")};
        // Both writes leave just the two mains among the addresses of the assignment batch.
        assertEquals(Set.of(hex(mains[0], 0), hex(mains[1], 0)),
                TkmNodeManager.retriveNodeLinks(TkmNodeManager.getKeyWriterNodeManagerQueryBean(tbA), kwGS2.getStatusNodeManager()).keySet());
    }
}

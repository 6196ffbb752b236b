/*
 * Runs signed pay transactions through the transaction queue into the embedded Derby tables, then
 * checks the tables' lookups and error paths. A class-wide temporary folder, key store and chain
 * state are set up once; the tests are ordered because they share the TkmDBS singleton and the
 * ZERO database of epoch 0, slot 0. Each test opens a database with createZeroDatabase or
 * switchConnection and shuts it in finally, so the next test starts with no open connection. boxes
 * builds transactions from key i to key i + 1, and count reads how many expiration rows a hash
 * has.
 */
package com.prinovan.takamakachain.db.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinovan.takamakachain.exceptions.db.DatabaseNotFoundException;
import com.prinovan.takamakachain.exceptions.db.DatabaseNotInitializedException;
import com.prinovan.takamakachain.exceptions.db.DatabaseOverwriteException;
import com.prinovan.takamakachain.exceptions.db.InvalidDatabaseParametersException;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.transactions.BuilderITB;
import com.prinovan.takamakachain.transactions.InternalTransactionBean;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTboxQueue;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTimeUtils;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCED25519;
import com.prinovan.takamakachain.wallet.TkmWallet;
import com.prinovan.takamakachain.wallet.TransactionBox;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The path of main/TkmTESDemo with a few transactions (queue, then the Derby tables of the slot
 * folder), and the tables' error paths.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DerbyTablesTest {

    /**
     * The one table that every test writes to and counts in.
     */
    private static final String TABLE = "TRANSACTION_EXPIRATION";

    @TempDir
    static Path dataDir;

    private static InstanceWalletKeyStoreBCED25519 iwks;

    @BeforeAll
    static void dataFolder() throws Exception {
        // Set before initProjectFiles so the folders, and the derby.log checked later, are made in
        // the temporary folder.
        System.setProperty("takamaka.dir", dataDir.toString());
        FileHelper.initProjectFiles();
        // One key store for the class; each test signs with its own key indexes so the hashes of
        // different tests do not collide.
        iwks = new InstanceWalletKeyStoreBCED25519("derby_test_wallet");
        // Created up front; the first test reads its epoch and slot to find the stored box files.
        TkmCSBS.i();
    }

    /**
     * Signed pay transactions from key i to key i + 1, checked the way the demo checks them.
     */
    private static List<TransactionBox> boxes(int first, int count) throws Exception {
        // boxes(10, 3) gives pays 10 to 11, 11 to 12 and 12 to 13, each with TEN and ONE as values
        // and its own message.
        List<TransactionBox> boxes = new ArrayList<>();
        for (int i = first; i < first + count; i++) {
            String json = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(
                    BuilderITB.pay(iwks.getPublicKeyAtIndexURL64(i), iwks.getPublicKeyAtIndexURL64(i + 1),
                            BigInteger.TEN, BigInteger.ONE, "test " + i),
                    iwks, i));
            // The JSON is parsed back through verifyTransactionIntegrity, so each box is built the
            // way a received transaction is checked.
            boxes.add(TkmWallet.verifyTransactionIntegrity(json));
        }
        return boxes;
    }

    /**
     * Counts the rows with this single-inclusion hash through the current connection, so a
     * database must be open.
     */
    private static int count(TransactionBox box) throws Exception {
        return TransactionExpirationTable.countExpirationEntryBySignatureHashHS(
                TkmDBS.i().getConnection(), TABLE, box.getSingleInclusionTransactionHash());
    }

    @Test
    @Order(1) // the lowest candidate is looked up before the second test adds its rows
    void queuedTransactionsMoveIntoTheSlotDatabaseAndReadBack() throws Exception {
        // One rounded time is used for every add so all entries share the same reference.
        long referenceTime = TkmTimeUtils.getRoundedTime30s(new Date());
        List<TransactionBox> boxes = boxes(10, 3);
        for (TransactionBox box : boxes) {
            // These adds happen before any database exists; the loop below then finds the boxes in
            // the queue.
            TkmTES.i().add(box, referenceTime, TABLE, true);
        }
        TkmDBS.createZeroDatabase();
        try {
            // Each queued box is added to the table with false and then deleted from the queue, so
            // the queue ends empty.
            for (Object sith : TkmTboxQueue.i().getSavedTboxes()) {
                TkmTES.i().add(TkmTboxQueue.i().getBySith((String) sith), referenceTime, TABLE, false);
                TkmTboxQueue.i().delete((String) sith);
            }
            assertEquals(0, TkmTboxQueue.i().getSavedTboxes().length);
        } finally {
            // Shut in finally so switchConnection below opens the database afresh from its folder.
            TkmDBS.i().shutdownDatabase();
        }

        // opened again from the folder of epoch 0, slot 0
        TkmDBS.i().switchConnection(0, 0, "ZERO");
        try {
            // Every box must have one row and a stored box file, named by its block hash number in
            // the folder of the current epoch and slot.
            Connection conn = TkmDBS.i().getConnection();
            String lowest = null;
            for (TransactionBox box : boxes) {
                String sith = box.getSingleInclusionTransactionHash();
                assertEquals(1, count(box));
                TransactionBox stored = (TransactionBox) FileHelper.readObjectFromFile(
                        FileHelper.getTransactionBoxFolder(TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot())
                                .resolve(TkmTextUtils.getBlockHashNumber(sith)));
                assertEquals(sith, stored.getSingleInclusionTransactionHash());
                // Keeps the hash with the smallest sorting string; that is the PAY candidate the
                // table must return first.
                if (lowest == null || TkmTextUtils.getSortingString(sith).compareTo(TkmTextUtils.getSortingString(lowest)) < 0) {
                    lowest = sith;
                }
            }
            assertEquals(lowest, TransactionExpirationTable.getExpirationOrderedTransactionsCandidateByInterference(
                    conn, TABLE, KeyContexts.TransactionType.PAY));
            // Marking the first box as added to an interference list must report one updated row.
            assertEquals(1, TransactionExpirationTable.setExpirationInterferenceListAddedHS(
                    conn, TABLE, boxes.get(0).getSingleInclusionTransactionHash()));
        } finally {
            TkmDBS.i().shutdownDatabase();
        }
        // Derby writes its log into the data folder set above.
        assertTrue(Files.exists(dataDir.resolve("derby.log")));
    }

    @Test
    @Order(2)
    void tablesRefuseDuplicatesMissingDatabasesAndUseBeforeInit() throws Exception {
        // Closes any open database so getConnection fails with not-initialized.
        TkmDBS.i().shutdownDatabase();
        assertThrows(DatabaseNotInitializedException.class, () -> TkmDBS.i().getConnection());

        long referenceTime = TkmTimeUtils.getRoundedTime30s(new Date());
        // Key 20 pays key 21, apart from the first test's keys 10 to 13.
        TransactionBox box = boxes(20, 1).get(0);
        TkmDBS.createZeroDatabase();
        try {
            // the same hash twice: one row
            TkmTES.i().add(box, referenceTime, TABLE, false);
            TkmTES.i().add(box, referenceTime, TABLE, false);
            assertEquals(1, count(box));

            // A missing source name is refused as not found both when switching and when cloning.
            assertThrows(DatabaseNotFoundException.class, () -> TkmDBS.i().switchConnection(0, 0, "MISSING"));
            assertThrows(DatabaseNotFoundException.class,
                    () -> TkmDBS.i().cloneDatabase(0, 0, "MISSING", 0, 1, "COPY", false));
            // A null target name is refused as invalid parameters before anything is copied.
            assertThrows(InvalidDatabaseParametersException.class,
                    () -> TkmDBS.i().cloneDatabase(0, 0, "ZERO", 0, 1, null, false));

            // After cloning into epoch 0, slot 1, COPY, count still sees one row.
            TkmDBS.i().cloneDatabase(0, 0, "ZERO", 0, 1, "COPY", false);
            assertEquals(1, count(box));
            // Cloning onto an existing COPY without overwrite throws; with overwrite true the same
            // clone succeeds.
            assertThrows(DatabaseOverwriteException.class,
                    () -> TkmDBS.i().cloneDatabase(0, 0, "ZERO", 0, 1, "COPY", false));
            TkmDBS.i().cloneDatabase(0, 0, "ZERO", 0, 1, "COPY", true);
            assertEquals(1, count(box));

            // a second move finds the temporary copy already there and stops
            Connection conn = TkmDBS.i().getConnection();
            // A move then a restore must give back the same single row.
            DBCommonOperations.moveToTemporaryTable(conn, TABLE);
            assertThrows(SQLException.class, () -> DBCommonOperations.moveToTemporaryTable(conn, TABLE));
            DBCommonOperations.restoreFromTemporaryTable(conn, TABLE);
            assertEquals(1, count(box));
        } finally {
            TkmDBS.i().shutdownDatabase();
        }
    }

    /**
     * Signs any built transaction with the given key and verifies it into a box.
     */
    private static TransactionBox box(InternalTransactionBean itb, int key) throws Exception {
        return TkmWallet.verifyTransactionIntegrity(TkmTextUtils.toJson(TkmWallet.createGenericTransaction(itb, iwks, key)));
    }

    @Test
    @Order(3)
    void transactionsSharingTheSenderGoToTheNextInterferenceList() throws Exception {
        // a register and a stake undo, both from key 40
        String from40 = iwks.getPublicKeyAtIndexURL64(40);
        // Both are signed by key 40, so they share the sender.
        List<TransactionBox> fromOnly = List.of(box(BuilderITB.registerMain(from40, "register"), 40),
                box(BuilderITB.stakeUndo(from40, "undo"), 40));
        TkmDBS.createZeroDatabase();
        try {
            Connection conn = TkmDBS.i().getConnection();
            // The list index follows the insert order: the first box gets list 0 and the second,
            // sharing the sender, list 1.
            for (int list = 0; list < 2; list++) {
                TransactionBox box = fromOnly.get(list);
                TransactionExpirationTable.insertExpirationInterferenceCandidateEntryHS(conn, TABLE, box);
                assertEquals(list, TransactionExpirationTable.getExpirationListInterferenceIndexByHashHS(
                        conn, TABLE, box.getSingleInclusionTransactionHash(), box.getItb().getTransactionType()));
            }
            // the members of list 1 are read back from the box files of this slot
            String sith = fromOnly.get(1).getSingleInclusionTransactionHash();
            // Reads list 1's STAKE_UNDO members as hash and box pairs and keeps the one with this
            // hash; orElseThrow fails the test if it is absent.
            TransactionBox member = TransactionExpirationTable
                    .getExpirationInterferenceListCandidateMembers(conn, TABLE, 1, KeyContexts.TransactionType.STAKE_UNDO)
                    .stream().filter(e -> e.getKey().equals(sith)).findFirst().orElseThrow().getValue();
            assertEquals(sith, member.getSingleInclusionTransactionHash());
        } finally {
            TkmDBS.i().shutdownDatabase();
        }
    }
}

/*
 * Runs a two-slot scenario on the chain state held by the TkmCSBS singleton, after emptying the
 * transaction cache folder and the chain directory. Every transaction is built by
 * TkmWallet.createGenericTransaction, turned into JSON and read back with
 * verifyTransactionIntegrity. The first slot's boxes go into a new KeyWriterGlobalStatus, which is
 * pushed, persisted and sealed into a block signed by the node QTESLA wallet before the state is
 * saved. After a 25 second sleep the state moves to ESBean(0, 1), and a second status is derived
 * from the first with three more alice transactions. The state is then saved and shut down.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.exceptions.threadSafeUtils.TransactionNotYetImplementedException;
import com.prinovan.takamakachain.exceptions.wallet.InvalidWalletIndexException;
import com.prinovan.takamakachain.exceptions.wallet.PublicKeySerializzationException;
import com.prinovan.takamakachain.exceptions.wallet.TransactionCanNotBeCreatedException;
import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.support.ESBean;
import com.prinovan.takamakachain.test.TransactionGenerator;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterGlobalStatus;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStatusUtility;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmOperations;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCED25519;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCQTESLAPSSC1;
import com.prinovan.takamakachain.wallet.TkmWallet;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Paths;
import java.util.Date;

public class MergeRightToLeft {

    /**
     * the main creates a test scenario:
     * - alice (Ed25519 and QTESLA wallets) and bob (Ed25519 wallet) send transactions in a first slot
     * - a block is generated for the first slot, signed by the node QTESLA wallet
     * - after moving to the next slot another set of transactions is tried by alice
     * @param args
     * @throws IOException
     * @throws TransactionCanNotBeCreatedException
     * @throws TransactionNotYetImplementedException
     * @throws InvalidWalletIndexException
     * @throws PublicKeySerializzationException
     * @throws InterruptedException
     * @throws UnlockWalletException 
     */
    public static void main(String[] args) throws IOException, TransactionCanNotBeCreatedException, TransactionNotYetImplementedException, InvalidWalletIndexException, PublicKeySerializzationException, InterruptedException, UnlockWalletException {
        // Project files are set up first because both folders cleared next are resolved through
        // FileHelper's default application and chain directories.
        FileHelper.initProjectFiles();
        System.out.println("clean queue at startup");
        // Empties the tbox_cache_folder under the default application directory, so boxes left by
        // an earlier run are not mixed with this one.
        FileHelper.deleteFolderContent(Paths.get(FileHelper.getDefaultApplicationDirectoryPath().toString(),
                "tbox_cache_folder").toFile());
        System.out.println("clean chain at startup");
        // Empties the chain directory, so the run starts with no chain content from earlier runs.
        FileHelper.deleteFolderContent(FileHelper.getChainDirectory().toFile());

        /**
         * creates two wallets for alice and bob
         */
        InstanceWalletKeyStoreBCED25519 alice = new InstanceWalletKeyStoreBCED25519("alice_test_wallet");
        // Each wallet is opened by the name passed in; alice and bob use Ed25519 keys, and the
        // transactions below address a wallet's keys by index through getPublicKeyAtIndexURL64.
        InstanceWalletKeyStoreBCED25519 bob = new InstanceWalletKeyStoreBCED25519("bob_test_wallet");

        // A separate QTESLA wallet for alice, so the first slot carries transactions from both
        // signature schemes under her name.
        InstanceWalletKeyStoreBCQTESLAPSSC1 aliceQT = new InstanceWalletKeyStoreBCQTESLAPSSC1("aliceQT");

        /**
         * now creates a wallet for the node
         * this wallet is used by the node to sign the block it is working on
         */
        InstanceWalletKeyStoreBCQTESLAPSSC1 nodeQT = new InstanceWalletKeyStoreBCQTESLAPSSC1("test_node_QT");

        // Declaration from alice key 0 to key 1, with 1000000000000 in the first amount field and
        // zero in the second. The QTESLA declaration below uses 1000000000001, one unit more, so
        // the two amounts differ.
        String aliceDeclaration100 = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.
                getTransactionBean(KeyContexts.TransactionType.DECLARATION,
                        alice.getPublicKeyAtIndexURL64(0),
                        alice.getPublicKeyAtIndexURL64(1),
                        new BigInteger("1000000000000"),
                        BigInteger.ZERO,
                        ""),
                alice, 0));

        /**
         * generate a QT Transaction
         */
        String aliceDeclarationQT100 = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.
                getTransactionBean(KeyContexts.TransactionType.DECLARATION,
                        aliceQT.getPublicKeyAtIndexURL64(0),
                        aliceQT.getPublicKeyAtIndexURL64(1),
                        new BigInteger("1000000000001"),
                        BigInteger.ZERO,
                        ""),
                aliceQT, 0));

        // Stake undo from key 0 with no target and no amounts. It differs from aliceStakeUndoValid
        // only in the sender index, 0 here against 1 there, and key 1 is the key that receives the
        // declaration and the stake.
        String aliceStakeUndoInvalid = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.
                getTransactionBean(KeyContexts.TransactionType.STAKE_UNDO,
                        alice.getPublicKeyAtIndexURL64(0),
                        null,
                        null,
                        null,
                        ""),
                alice, 0));

        // Same stake undo sent from key 1, which is the declaration's destination and the address
        // staked by aliceStakeValid1.
        String aliceStakeUndoValid = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.
                getTransactionBean(KeyContexts.TransactionType.STAKE_UNDO,
                        alice.getPublicKeyAtIndexURL64(1),
                        null,
                        null,
                        null,
                        ""),
                alice, 0));
        /**
         * stake undo on a QT address, signed with its own wallet
         */
        String aliceQTStakeUndoValid = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.
                getTransactionBean(KeyContexts.TransactionType.STAKE_UNDO,
                        aliceQT.getPublicKeyAtIndexURL64(1),
                        null,
                        null,
                        null,
                        ""),
                aliceQT, 1));

        // Pays 2000000000000 from key 1 to key 3, twice the 1000000000000 declared to key 1, with
        // "invalid pay included" passed as the text argument.
        String alicePayIncludedInvalid = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.
                getTransactionBean(KeyContexts.TransactionType.PAY,
                        alice.getPublicKeyAtIndexURL64(1),
                        alice.getPublicKeyAtIndexURL64(3),
                        new BigInteger("2000000000000"),
                        BigInteger.ZERO,
                        "invalid pay included"),
                alice, 0));
        /**
         * generate a declaration of bob
         */
        String bobDeclaration100 = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.
                getTransactionBean(KeyContexts.TransactionType.DECLARATION,
                        bob.getPublicKeyAtIndexURL64(0),
                        bob.getPublicKeyAtIndexURL64(1),
                        BigInteger.ZERO,
                        new BigInteger("100000000000"),
                        ""),
                bob, 0));

        // Bob sends from key 1 back to key 0 with 100000000000 in the second amount field, the
        // same value his declaration placed there; this one JSON string is verified twice below.
        String bobMove100 = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.
                getTransactionBean(KeyContexts.TransactionType.PAY,
                        bob.getPublicKeyAtIndexURL64(1),
                        bob.getPublicKeyAtIndexURL64(0),
                        BigInteger.ZERO,
                        new BigInteger("100000000000"),
                        ""),
                bob, 0));

        // Stake from alice key 1 to itself of 200000000000, a fifth of the 1000000000000 declared
        // to that key, with the second amount left null.
        String aliceStakeValid1 = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.
                getTransactionBean(KeyContexts.TransactionType.STAKE,
                        alice.getPublicKeyAtIndexURL64(1),
                        alice.getPublicKeyAtIndexURL64(1),
                        new BigInteger("200000000000"),
                        null,
                        ""),
                alice, 0));

        // Twelve slots are allocated and indices 0 to 9 are filled below, so indices 10 and 11
        // stay null when the array reaches the status and block calls.
        TransactionBox[] transactions = new TransactionBox[12];
        // Array order is the order handed to initKeyWriterGlobalStatus, pushTransactions and
        // generateBlock; alice's declaration is at index 0, ahead of the stake undos, pay and
        // stake that use her keys.
        transactions[0] = TkmWallet.verifyTransactionIntegrity(aliceDeclaration100);
        transactions[1] = TkmWallet.verifyTransactionIntegrity(aliceStakeUndoInvalid);
        transactions[2] = TkmWallet.verifyTransactionIntegrity(aliceDeclarationQT100);
        transactions[3] = TkmWallet.verifyTransactionIntegrity(aliceStakeUndoValid);
        transactions[4] = TkmWallet.verifyTransactionIntegrity(aliceQTStakeUndoValid);
        transactions[5] = TkmWallet.verifyTransactionIntegrity(alicePayIncludedInvalid);

        /**
         * bob transactions, the move is added twice
         */
        transactions[6] = TkmWallet.verifyTransactionIntegrity(bobDeclaration100);
        transactions[7] = TkmWallet.verifyTransactionIntegrity(bobMove100);
        // Verifying the same string again yields a second box for an identical transaction, so the
        // first slot holds a duplicate of bob's move.
        transactions[8] = TkmWallet.verifyTransactionIntegrity(bobMove100);
        // The stake comes last, after the stake undo at index 3 that uses the same key.
        transactions[9] = TkmWallet.verifyTransactionIntegrity(aliceStakeValid1);

        /**
         * move a transaction into global status
         */
        KeyWriterGlobalStatus kwGS = KeyWriterStatusUtility.initKeyWriterGlobalStatus(transactions, 0, 0,
                TkmCSBS.i().getDatabaseUIDD(), TkmCSBS.i().getSlotTime());
        /**
         * we have now all transactions categorized we can push all to the markStatus
         */
        TkmOperations.pushTransactions(kwGS, transactions);
        /**
         * persist the status
         */
        TkmOperations.persistGlobalStatus(kwGS);
        /**
         * generate block -> need the node QT wallet
         */
        TkmOperations.generateBlock(kwGS,
                transactions,
                nodeQT,
                0,
                new Date(TkmCSBS.i().getSlotTime()));
        
        /**
         * show the global status
         */
        System.out.println(TkmTextUtils.prettyPrintKeyWriterGlobalStatus(kwGS));
        // Saves the TkmCSBS state after the first slot's block and printout, before the pause and
        // the switch to the next slot.
        TkmCSBS.i().saveCSB();
        /**
         * show the result of the transaction creation
         */
        System.out.println(TkmTextUtils.prettyPrintTransactionsResults(transactions, kwGS));

        /**
         * wait 25 seconds
         */
        Thread.sleep(25000);
        /**
         * move to the next slot
         */
        TkmCSBS.i().goToNextStatus(new ESBean(0, 1), false);

        // Built after the pause and the move to ESBean(0, 1); pays 1000000000 from alice key 0,
        // her declaration's sender, to key 3, and differs from alicePayValid only in that sender
        // index.
        String alicePayInvalid = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.
                getTransactionBean(KeyContexts.TransactionType.PAY,
                        alice.getPublicKeyAtIndexURL64(0),
                        alice.getPublicKeyAtIndexURL64(3),
                        new BigInteger("1000000000"),
                        BigInteger.ZERO,
                        ""),
                alice, 0));

        // Same payment of 1000000000, here from key 1, the key credited by the declaration; the
        // amount is a thousandth of the 1000000000000 declared.
        String alicePayValid = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.
                getTransactionBean(KeyContexts.TransactionType.PAY,
                        alice.getPublicKeyAtIndexURL64(1),
                        alice.getPublicKeyAtIndexURL64(3),
                        new BigInteger("1000000000"),
                        BigInteger.ZERO,
                        ""),
                alice, 0));

        // Stake undo from key 1 again, issued in the slot after aliceStakeValid1 staked from that
        // key.
        String aliceStakeUndoValid1 = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.
                getTransactionBean(KeyContexts.TransactionType.STAKE_UNDO,
                        alice.getPublicKeyAtIndexURL64(1),
                        null,
                        null,
                        null,
                        ""),
                alice, 0));

        // Three boxes for the second status, with every index filled.
        TransactionBox[] transactions1 = new TransactionBox[3];
        transactions1[0] = TkmWallet.verifyTransactionIntegrity(alicePayInvalid);
        transactions1[1] = TkmWallet.verifyTransactionIntegrity(alicePayValid);
        transactions1[2] = TkmWallet.verifyTransactionIntegrity(aliceStakeUndoValid1);

        /**
         * move a transaction into global status
         */
        KeyWriterGlobalStatus kwGS1 = TkmOperations.goToNextStatus(kwGS, transactions1,
                TkmCSBS.i().getEpoch(),
                TkmCSBS.i().getSlot(),
                TkmCSBS.i().getDatabaseUIDD(),
                TkmCSBS.i().getSlotTime());
        /**
         * we have now all transactions categorized we can push all to the markStatus
         */
        TkmOperations.pushTransactions(kwGS1, transactions1);
        /**
         * persist the status
         */
        TkmOperations.persistGlobalStatus(kwGS1);

        // Prints kwGS1, the status that goToNextStatus derived from kwGS using the three new boxes
        // and the current epoch, slot, database id and slot time.
        System.out.println(TkmTextUtils.prettyPrintKeyWriterGlobalStatus(kwGS1));
        /**
         * show the result of the transaction creation
         */
        System.out.println(TkmTextUtils.prettyPrintTransactionsResults(transactions1, kwGS1));

        // Saves the state after the second slot; shutdownState follows as the last call, and
        // TkmCSBS.i() is not used after it.
        TkmCSBS.i().saveCSB();
        /**
         * finally the state is shut down
         */
        TkmCSBS.shutdownState();

    }

}

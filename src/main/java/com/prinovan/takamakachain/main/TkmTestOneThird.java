/*
 * Drives one test run of the chain state end to end. It clears the cached transaction queue and
 * the chain folder, then signs a fixed set of declaration, stake, stake-undo and pay transactions
 * from several local test wallets. It verifies them together with a large generated array and
 * pushes them through a KeyWriterGlobalStatus for the first slot. Next it reads the accepted bets,
 * generates a block signed with the node key and prints the stake distribution. It then moves the
 * shared TkmCSBS singleton to later slots, where each new status is derived from the previous one
 * and from the epoch, slot and time the singleton reports after the move.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.exceptions.threadSafeUtils.TransactionNotYetImplementedException;
import com.prinovan.takamakachain.exceptions.wallet.InvalidWalletIndexException;
import com.prinovan.takamakachain.exceptions.wallet.PublicKeySerializzationException;
import com.prinovan.takamakachain.exceptions.wallet.TransactionCanNotBeCreatedException;
import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.exceptions.wallet.WalletException;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.support.ESBean;
import com.prinovan.takamakachain.test.TransactionGenerator;
import com.prinovan.takamakachain.transactions.TkmStakeBeanHelper;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByHolderBean;
import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByTargetBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterGlobalStatus;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStatusUtility;
import com.prinovan.takamakachain.utils.threadSafeUtils.NodeManagerUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmOperations;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTK;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCED25519;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCQTESLAPSSC1;
import com.prinovan.takamakachain.wallet.TkmWallet;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;

import org.apache.commons.lang3.ArrayUtils;

public class TkmTestOneThird {

    /**
     * Runs the whole scenario in one thread. Every step reads the current position from the
     * TkmCSBS singleton, so reordering the goToNextStatus, push, persist and save calls changes
     * which slot each batch and query is tied to.
     */
    public static void main(String[] args)
            throws IOException,
            TransactionCanNotBeCreatedException,
            TransactionNotYetImplementedException,
            InvalidWalletIndexException,
            PublicKeySerializzationException, InterruptedException, UnlockWalletException {

        // Project files are set up before anything is deleted or any keystore is opened, because
        // the paths used below come from FileHelper.
        FileHelper.initProjectFiles();

        System.out.println("clean queue at startup");
        // Empties the transaction box cache and the chain directory so that the run starts with no
        // queued transactions and no earlier chain data.
        FileHelper.deleteFolderContent(Paths.get(FileHelper.getDefaultApplicationDirectoryPath().toString(), "tbox_cache_folder").toFile());
        System.out.println("clean chain at startup");
        FileHelper.deleteFolderContent(FileHelper.getChainDirectory().toFile());

        // Each keystore is opened by name. The same names give the same keys from one run to the
        // next, so the addresses in the printed results can be compared between runs.
        InstanceWalletKeyStoreBCED25519 aliceKeys = new InstanceWalletKeyStoreBCED25519("alice_test_wallet");
        InstanceWalletKeyStoreBCED25519 bobKeys = new InstanceWalletKeyStoreBCED25519("bob_test_wallet");
        InstanceWalletKeyStoreBCED25519 malloryKeys = new InstanceWalletKeyStoreBCED25519("mallory_test_wallet");
        InstanceWalletKeyStoreBCED25519 charlieKeys = new InstanceWalletKeyStoreBCED25519("charlie_test_wallet");
        InstanceWalletKeyStoreBCED25519 malcomKeys = new InstanceWalletKeyStoreBCED25519("malcom_test_wallet");
        InstanceWalletKeyStoreBCED25519 kevinKeys = new InstanceWalletKeyStoreBCED25519("kevin_test_wallet");

        InstanceWalletKeyStoreBCQTESLAPSSC1 aliceQT = new InstanceWalletKeyStoreBCQTESLAPSSC1("aliceQT");
        InstanceWalletKeyStoreBCQTESLAPSSC1 nodeQT = new InstanceWalletKeyStoreBCQTESLAPSSC1("test_node_QT");

        String aliceDeclaration100 = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.DECLARATION, aliceKeys.getPublicKeyAtIndexURL64(0), aliceKeys.getPublicKeyAtIndexURL64(1), new BigInteger("1000000000000"), BigInteger.ZERO, ""), aliceKeys, 0));
        String aliceDeclarationQT100 = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.DECLARATION, aliceQT.getPublicKeyAtIndexURL64(0), aliceQT.getPublicKeyAtIndexURL64(1), new BigInteger("1000000000001"), BigInteger.ZERO, ""), aliceQT, 0));
        // unitTK receives 1250 here, because 2500 / 2 is evaluated as int division before the
        // call. The sender and the target are both malcom's key at index 0.
        String malcomD = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.DECLARATION, malcomKeys.getPublicKeyAtIndexURL64(0), malcomKeys.getPublicKeyAtIndexURL64(0), TkmTK.unitTK(2500 / 2), BigInteger.ZERO, ""), malcomKeys, 0));
        // This stake and malcomS_a both go from malcom index 0 to kevin index 0, with 200 and 300
        // units. The second amount is null, while the declarations pass BigInteger.ZERO.
        String malcomS = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.STAKE, malcomKeys.getPublicKeyAtIndexURL64(0), kevinKeys.getPublicKeyAtIndexURL64(0), TkmTK.unitTK(200), null, ""), malcomKeys, 0));
        String malcomS_a = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.STAKE, malcomKeys.getPublicKeyAtIndexURL64(0), kevinKeys.getPublicKeyAtIndexURL64(0), TkmTK.unitTK(300), null, ""), malcomKeys, 0));

        // This mirrors malcomD on key index 1 with 250 units. malcomS1 then stakes unitTK(1000),
        // since 2000 / 2 is 1000, from that same index.
        String malcomD1 = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.DECLARATION, malcomKeys.getPublicKeyAtIndexURL64(1), malcomKeys.getPublicKeyAtIndexURL64(1), TkmTK.unitTK(250), BigInteger.ZERO, ""), malcomKeys, 1));
        String malcomS1 = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.STAKE, malcomKeys.getPublicKeyAtIndexURL64(1), kevinKeys.getPublicKeyAtIndexURL64(0), TkmTK.unitTK(2000 / 2), null, ""), malcomKeys, 1));
        String aliceStakeValid_pre_1 = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.STAKE, aliceKeys.getPublicKeyAtIndexURL64(1), aliceKeys.getPublicKeyAtIndexURL64(1), new BigInteger("777000000000"), null, ""), aliceKeys, 1));
        String aliceStakeValid_pre_2 = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.STAKE, aliceKeys.getPublicKeyAtIndexURL64(1), aliceKeys.getPublicKeyAtIndexURL64(1), new BigInteger("888000000000"), null, ""), aliceKeys, 1));

        // A stake undo carries only the sender key. Target and both amounts are null. This one
        // uses alice index 0, and the next two use index 1 of the ED25519 and qTESLA stores.
        String aliceStakeUndoInvalid = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.STAKE_UNDO, aliceKeys.getPublicKeyAtIndexURL64(0), null, null, null, ""), aliceKeys, 0));
        String aliceStakeUndoValid = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.STAKE_UNDO, aliceKeys.getPublicKeyAtIndexURL64(1), null, null, null, ""), aliceKeys, 1));
        String aliceQTStakeUndoValid = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.STAKE_UNDO, aliceQT.getPublicKeyAtIndexURL64(1), null, null, null, ""), aliceQT, 1));

        String alicePayIncludedInvalid = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.PAY, aliceKeys.getPublicKeyAtIndexURL64(1), aliceKeys.getPublicKeyAtIndexURL64(3), new BigInteger("2000000000000"), BigInteger.ZERO, "invalid pay included"), aliceKeys, 1));

        // Bob's declaration puts zero in the first amount and 100000000000 in the second amount.
        // Every alice declaration does the opposite.
        String bobDeclaration100 = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.DECLARATION, bobKeys.getPublicKeyAtIndexURL64(0), bobKeys.getPublicKeyAtIndexURL64(1), BigInteger.ZERO, new BigInteger("100000000000"), ""), bobKeys, 0));

        String bobMove100 = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.PAY, bobKeys.getPublicKeyAtIndexURL64(1), bobKeys.getPublicKeyAtIndexURL64(0), BigInteger.ZERO, new BigInteger("100000000000"), ""), bobKeys, 1));
        String aliceStakeValid1 = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.STAKE, aliceKeys.getPublicKeyAtIndexURL64(1), aliceKeys.getPublicKeyAtIndexURL64(1), new BigInteger("200000000000"), null, ""), aliceKeys, 1));
        String aliceStakeValid2 = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.STAKE, aliceKeys.getPublicKeyAtIndexURL64(1), aliceKeys.getPublicKeyAtIndexURL64(1), new BigInteger("200000000000"), null, ""), aliceKeys, 1));
        String aliceStakeTooLow3 = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.STAKE, aliceKeys.getPublicKeyAtIndexURL64(1), aliceKeys.getPublicKeyAtIndexURL64(1), TkmTK.unitTK(199), null, "too low 199"), aliceKeys, 1));

        String malloryDeclaration100 = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.DECLARATION, malloryKeys.getPublicKeyAtIndexURL64(0), malloryKeys.getPublicKeyAtIndexURL64(0), TkmTK.unitTK(250), BigInteger.ZERO, ""), malloryKeys, 0));
        String malloryStake = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.STAKE, malloryKeys.getPublicKeyAtIndexURL64(0), malloryKeys.getPublicKeyAtIndexURL64(0), TkmTK.unitTK(10000), null, "too low 300"), malloryKeys, 0));

        // The 21 boxes are stored in the order they are later pushed. Each index from 0 to 20 is
        // assigned exactly once below.
        TransactionBox tmp[] = new TransactionBox[21];
        tmp[0] = TkmWallet.verifyTransactionIntegrity(aliceDeclaration100);
        tmp[1] = TkmWallet.verifyTransactionIntegrity(aliceStakeUndoInvalid);
        tmp[2] = TkmWallet.verifyTransactionIntegrity(aliceDeclarationQT100);
        tmp[3] = TkmWallet.verifyTransactionIntegrity(aliceStakeUndoValid);
        tmp[4] = TkmWallet.verifyTransactionIntegrity(aliceQTStakeUndoValid);
        tmp[5] = TkmWallet.verifyTransactionIntegrity(alicePayIncludedInvalid);

        tmp[6] = TkmWallet.verifyTransactionIntegrity(bobDeclaration100);

        tmp[7] = TkmWallet.verifyTransactionIntegrity(bobMove100);

        // The same JSON is verified a second time, so the batch holds two boxes for one identical
        // transaction.
        tmp[8] = TkmWallet.verifyTransactionIntegrity(bobMove100);

        tmp[9] = TkmWallet.verifyTransactionIntegrity(aliceStakeValid1);
        tmp[10] = TkmWallet.verifyTransactionIntegrity(aliceStakeValid2);

        tmp[11] = TkmWallet.verifyTransactionIntegrity(aliceStakeValid_pre_1);
        tmp[12] = TkmWallet.verifyTransactionIntegrity(aliceStakeValid_pre_2);

        tmp[13] = TkmWallet.verifyTransactionIntegrity(aliceStakeTooLow3);
        tmp[14] = TkmWallet.verifyTransactionIntegrity(malloryDeclaration100);
        tmp[15] = TkmWallet.verifyTransactionIntegrity(malloryStake);
        tmp[16] = TkmWallet.verifyTransactionIntegrity(malcomD);
        tmp[17] = TkmWallet.verifyTransactionIntegrity(malcomS);
        tmp[18] = TkmWallet.verifyTransactionIntegrity(malcomD1);
        tmp[19] = TkmWallet.verifyTransactionIntegrity(malcomS1);
        tmp[20] = TkmWallet.verifyTransactionIntegrity(malcomS_a);

        // tb is the same array object as tmp, not a copy.
        TransactionBox[] tb = tmp;
        TransactionBox[] tbA;
        TransactionBox[] tbU = null;

        try {
            // The generated array is verified one entry at a time into tbA, which has the same
            // length.
            String[] tbJson = TransactionGenerator.generateAssignOverflowTransactionArray();
            tbA = new TransactionBox[tbJson.length];
            int j = 0;
            for (int i = 0; i < tbJson.length; i++) {

                // Progress is printed every 10000 entries. For example, i = 20000 has remainder 0
                // and prints block number 20000 / 10000 = 2.
                if (Integer.remainderUnsigned(i,10000) == 0)
                    System.out.println("verifing key number\t" + i + "\t\t"
                            + "block number\t\t" + (i / 10000));
                tbA[i] = TkmWallet.verifyTransactionIntegrity(tbJson[i]);
                if (!tbA[i].isValid()) j++;

            }

            tbU = new TransactionBox[tb.length + tbA.length];
            // addAll builds a new array with the 21 hand-made boxes first, followed by all
            // generated boxes. Its length is therefore 21 + tbJson.length.
            tbU = ArrayUtils.addAll(tb, tbA);

        } catch (WalletException ex) {
            // A WalletException from generation or verification is logged, and execution continues
            // into the status setup below.
            Log.logStacktrace(Level.SEVERE, ex);
        }
        // The first status is built from the combined batch. The two zeros sit where later
        // goToNextStatus calls pass the current epoch and slot. The database UID and slot time
        // come from the state singleton.
        KeyWriterGlobalStatus kwGS
                = KeyWriterStatusUtility.initKeyWriterGlobalStatus(
                tbU, 0, 0, TkmCSBS.i().getDatabaseUIDD(), TkmCSBS.i().getSlotTime());
        //PUSH in db
        TkmOperations.pushTransactions(kwGS, tbU);
        //save keyWriterGlobalStatus
        TkmOperations.persistGlobalStatus(kwGS);
        // The accepted-bet-by-holder query runs after the push and the persist, for the current
        // epoch, slot and database UID.
        ConcurrentSkipListSet<AcceptedBetByHolderBean> acceptedBetByHolderAtPointInTime
                = TkmStakeBeanHelper.getAcceptedBetByHolderAtPointInTime(
                TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(), TkmCSBS.i().getDatabaseUIDD());

        System.out.println(TkmTextUtils.prettyPrintAcceptedBetSet(acceptedBetByHolderAtPointInTime));

        TkmStakeBeanHelper.convertAcceptedBetByHolderToAcceptedBetByTarget(acceptedBetByHolderAtPointInTime);

        // The by-target view is a skip list map, so its entries are ordered by key.
        ConcurrentSkipListMap<String, AcceptedBetByTargetBean> acceptedBetByTargetAtPointInTime = TkmStakeBeanHelper.getAcceptedBetByTargetAtPointInTime(
                TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(), TkmCSBS.i().getDatabaseUIDD());

        // If the map is empty, firstEntry returns null and getValue throws a NullPointerException.
        // With exactly one target, both entries refer to the same bean.
        Map.Entry<String, AcceptedBetByTargetBean> firstEntry = acceptedBetByTargetAtPointInTime.firstEntry();
        Map.Entry<String, AcceptedBetByTargetBean> lastEntry = acceptedBetByTargetAtPointInTime.lastEntry();
        TkmStakeBeanHelper.sumRightToLeft(firstEntry.getValue(), lastEntry.getValue());

        TkmStakeBeanHelper.deepCopy(acceptedBetByTargetAtPointInTime);

        // The block is generated from the first status and the full batch, and it is signed with
        // the node's qTESLA keystore. new Date(long) reads getSlotTime as milliseconds since the
        // Unix epoch.
        TkmOperations.generateBlock(kwGS, tbU, nodeQT, 0,new Date(TkmCSBS.i().getSlotTime()));
        System.out.println(TkmTextUtils.prettyPrintKeyWriterGlobalStatus(kwGS));
        // State is saved after the block, so the saved state includes the first slot's block
        // before the stake distribution is computed.
        TkmCSBS.i().saveCSB();
        System.out.println(TkmTextUtils.prettyPrintTransactionsResults(tbU, kwGS));

        //********************
        // STAKE DISTRIBUTION
        //********************
        ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> stakeDistribution
                = NodeManagerUtils.applyStakeDistribution();
        // The distribution maps each address to the set of slot numbers assigned to it. It is
        // printed and also written to two files in the chain folder.
        printStakeDistribution(stakeDistribution);

        // The run waits 25 seconds, which is 25000 ms, before the state moves to the next slot.
        Thread.sleep(25000);

        // go to the next slot
        TkmCSBS.i().goToNextStatus(new ESBean(0, 1), false);
        // The second batch is signed only after the state has advanced. alicePayInvalid is sent
        // from alice index 0, and alicePayValid sends the same amount to the same target from
        // index 1.
        String alicePayInvalid = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.PAY, aliceKeys.getPublicKeyAtIndexURL64(0), aliceKeys.getPublicKeyAtIndexURL64(3), new BigInteger("1000000000"), BigInteger.ZERO, ""), aliceKeys, 0));
        String alicePayValid = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.PAY, aliceKeys.getPublicKeyAtIndexURL64(1), aliceKeys.getPublicKeyAtIndexURL64(3), new BigInteger("1000000000"), BigInteger.ZERO, ""), aliceKeys, 1));
        String bobPayCharlieValid = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.PAY, bobKeys.getPublicKeyAtIndexURL64(1), charlieKeys.getPublicKeyAtIndexURL64(0), new BigInteger("500000000"), BigInteger.ZERO, "bob to charlie 50"), bobKeys, 1));
        String aliceStakeValid_2_1 = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.STAKE, aliceKeys.getPublicKeyAtIndexURL64(1), aliceKeys.getPublicKeyAtIndexURL64(1), new BigInteger("33000000000"), null, ""), aliceKeys, 1));
        String alicePayCharlieValid = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.PAY, aliceKeys.getPublicKeyAtIndexURL64(1), charlieKeys.getPublicKeyAtIndexURL64(0), new BigInteger("5000000000"), BigInteger.ZERO, "alice to charlie 5"), aliceKeys, 1));
        // Unlike the other stakes, which pass null, this stake passes BigInteger.ZERO as its
        // second amount. Its target is charlie's key at index 3.
        String bobStakeCharlie3Valid = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.STAKE, bobKeys.getPublicKeyAtIndexURL64(1), charlieKeys.getPublicKeyAtIndexURL64(3), TkmTK.unitTK(1350), BigInteger.ZERO, "bob to charlie 3 stake"), bobKeys, 1));
        String aliceStakeUndoValid1 = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.STAKE_UNDO, aliceKeys.getPublicKeyAtIndexURL64(1), null, null, null, ""), aliceKeys, 1));
        String malloryPay = TkmTextUtils.toJson(TkmWallet.createGenericTransaction(TransactionGenerator.getTransactionBean(KeyContexts.TransactionType.PAY, malloryKeys.getPublicKeyAtIndexURL64(0), aliceKeys.getPublicKeyAtIndexURL64(3), TkmTK.unitTK(5), BigInteger.ZERO, ""), malloryKeys, 0));

        // The nine boxes are pushed in this order. malloryPay fills both slot 7 and slot 8, so the
        // same transaction appears twice.
        TransactionBox tmp1[] = new TransactionBox[9];
        tmp1[0] = TkmWallet.verifyTransactionIntegrity(alicePayInvalid);
        tmp1[1] = TkmWallet.verifyTransactionIntegrity(alicePayValid);
        tmp1[2] = TkmWallet.verifyTransactionIntegrity(aliceStakeUndoValid1);
        tmp1[3] = TkmWallet.verifyTransactionIntegrity(aliceStakeValid_2_1);
        tmp1[4] = TkmWallet.verifyTransactionIntegrity(bobPayCharlieValid);
        tmp1[5] = TkmWallet.verifyTransactionIntegrity(alicePayCharlieValid);
        tmp1[6] = TkmWallet.verifyTransactionIntegrity(bobStakeCharlie3Valid);
        tmp1[7] = TkmWallet.verifyTransactionIntegrity(malloryPay);
        tmp1[8] = TkmWallet.verifyTransactionIntegrity(malloryPay);

        // The second status is derived from the first status and the new batch. It uses the epoch,
        // slot, database UID and slot time read after the move to the next status.
        KeyWriterGlobalStatus kwGS1
                = TkmOperations.goToNextStatus(kwGS, tmp1,
                TkmCSBS.i().getEpoch(),
                TkmCSBS.i().getSlot(), TkmCSBS.i().getDatabaseUIDD(), TkmCSBS.i().getSlotTime());

        // As in the first slot, the transactions are pushed before the status is persisted.
        TkmOperations.pushTransactions(kwGS1, tmp1);
        TkmOperations.persistGlobalStatus(kwGS1);
        System.out.println(TkmTextUtils.prettyPrintKeyWriterGlobalStatus(kwGS1));
        System.out.println(TkmTextUtils.prettyPrintTransactionsResults(tmp1, kwGS1));

        // This reuses the variable from the first slot, so the printed set reflects the position
        // after the move.
        acceptedBetByHolderAtPointInTime
                = TkmStakeBeanHelper.getAcceptedBetByHolderAtPointInTime(
                TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(), TkmCSBS.i().getDatabaseUIDD());

        System.out.println(TkmTextUtils.prettyPrintAcceptedBetSet(acceptedBetByHolderAtPointInTime));

        // The state is saved before the second 25 second wait and before the jump to the next
        // status.
        TkmCSBS.i().saveCSB();
        Thread.sleep(25000);
        TkmCSBS.i().goToNextStatus(new ESBean(0, 7892), false);

        // Built from kwGS1 and tmp1, with the values read after the jump above.
        // Only persistGlobalStatus follows; no transactions are pushed for this status.
        KeyWriterGlobalStatus kwGS2
                = TkmOperations.goToNextStatus(kwGS1, tmp1,
                TkmCSBS.i().getEpoch(),
                TkmCSBS.i().getSlot(), TkmCSBS.i().getDatabaseUIDD(), TkmCSBS.i().getSlotTime());

        // The final status is persisted and the state is saved before shutdownState, which is the
        // last call of the run.
        TkmOperations.persistGlobalStatus(kwGS2);
        TkmCSBS.i().saveCSB();
        TkmCSBS.shutdownState();
    }
    
    /**
     * Builds two texts from the map while it prints each address and its slot count. One text
     * holds each address with its count. The other holds each address followed by its slot numbers
     * in ascending order, since the set uses natural Integer order. For example, slots {3, 7, 12}
     * produce "Slot nr: 3" in the first text and "3 7 12 " in the second. An empty map prints only
     * the two banners and writes empty texts.
     */
    public static void printStakeDistribution(ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> stakeDistribution){
        try {
                System.out.println("*************************************************STAKE DISTIBUTION*******************************************************");
                StringBuilder data = new StringBuilder("");
                StringBuilder distribution = new StringBuilder("");
                // Entries come out in key order of the skip list map, so the file contents follow
                // address order.
                for (Map.Entry<String, ConcurrentSkipListSet<Integer>> node : stakeDistribution.entrySet()) {
                    System.out.println("Address: " + node.getKey());
                    data.append("\nAddress: " + node.getKey() + "\n");
                    distribution.append("\nAddress: " + node.getKey() + "\n");
                    System.out.println("Slot nr: " + node.getValue().size());
                    data.append("Slot nr: " + node.getValue().size() + "\n");
                    for (Integer slot : node.getValue()) {
                        // Slot numbers are separated by single spaces with no newline after the
                        // last one. The next address's leading "\n" starts the new line.
                        distribution.append(slot + " ");
                    }
                    System.out.println("");
                }
                // Both texts go to the chain folder, under the names "data" and "distribution",
                // with the same boolean flag. An IOException from either write is caught below, so
                // the caller continues.
                FileHelper.writeStringToFile(FileHelper.getChainDirectory(), "data", data.toString(), true);
                FileHelper.writeStringToFile(FileHelper.getChainDirectory(), "distribution", distribution.toString(), true);
                System.out.println("*************************************************STAKE DISTIBUTION*******************************************************");
            } catch (IOException ex) {
                // A failed write is logged as SEVERE and is not rethrown to main.
                Log.logStacktrace(Level.SEVERE, ex);
            }
    }

}

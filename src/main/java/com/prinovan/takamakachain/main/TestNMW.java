/*
 * Runs three rounds of generated transactions through the chain state and key writer: assign, then
 * unassign, then deregister overflow arrays. Startup empties the cached transaction boxes and the
 * chain directory. Each round verifies the JSON strings into TransactionBox objects, builds or
 * advances a KeyWriterGlobalStatus, pushes the boxes into it, persists it and prints the results.
 * Only the first round also resolves links for the senders, generates a block with a node keystore
 * and prints stake data. Between rounds the code sleeps and advances the TkmCSBS singleton, and
 * the later global statuses are chained from the earlier ones.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.exceptions.threadSafeUtils.TransactionNotYetImplementedException;
import com.prinovan.takamakachain.exceptions.wallet.InvalidWalletIndexException;
import com.prinovan.takamakachain.exceptions.wallet.PublicKeySerializzationException;
import com.prinovan.takamakachain.exceptions.wallet.TransactionCanNotBeCreatedException;
import com.prinovan.takamakachain.exceptions.wallet.WalletException;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.support.ESBean;
import com.prinovan.takamakachain.test.TransactionGenerator;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.acceptedBet.HolderStakesByTargetBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterGlobalStatus;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStatusUtility;
import com.prinovan.takamakachain.utils.threadSafeUtils.NodeManagerUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmNodeManager;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmOperations;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCQTESLAPSSC1;
import com.prinovan.takamakachain.wallet.TkmWallet;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class TestNMW {

    public static void main(String[] args) throws IOException, TransactionNotYetImplementedException, TransactionCanNotBeCreatedException, InvalidWalletIndexException, PublicKeySerializzationException, WalletException, InterruptedException {

        String timeMessage;
        Date[] dd;

        // Project files are initialised first, and the two deletes then empty the tbox cache
        // folder and the chain directory, so each run starts with no queued boxes and no stored
        // chain.
        FileHelper.initProjectFiles();
        System.out.println("clean queue at startup");
        FileHelper.deleteFolderContent(Paths.get(FileHelper.
                getDefaultApplicationDirectoryPath().toString(), "tbox_cache_folder").toFile());
        System.out.println("clean chain at startup");
        FileHelper.deleteFolderContent(FileHelper.getChainDirectory().toFile());

        //start state
        TkmCSBS.i();

        //generate data
        int tests = 20;
        dd = new Date[2];
        timeMessage = "json generation";
        System.out.println(timeMessage);
        // Each phase is timed by a pair of Dates, and the printed time is the difference of
        // getTime values in milliseconds.
        dd[0] = new Date();
        String transactionArray[] = TransactionGenerator.generateAssignOverflowTransactionArray();
        dd[1] = new Date();
        System.out.println(timeMessage + " time: " + (dd[1].getTime() - dd[0].getTime()));

        //json to tbox
        TransactionBox[] tbA = new TransactionBox[transactionArray.length];
        timeMessage = "json decode";
        System.out.println(timeMessage);
        dd[0] = new Date();
        int j = 0;
        ConcurrentSkipListSet<String> addrs = new ConcurrentSkipListSet<>();
        for (int i = 0; i < transactionArray.length; i++) {
            // A progress line is printed every 10000 indexes: at i = 0, 10000 and 20000 it prints
            // block numbers 0, 1 and 2, using integer division.
            if (Integer.remainderUnsigned(i, 10000) == 0) {
                System.out.println("verifing key number\t" + (i) + "\t\tblock number\t\t" + (i / 10000));
            }
            tbA[i] = TkmWallet.verifyTransactionIntegrity(transactionArray[i]);

            // Only boxes with a non-null sender add an address, and the set keeps each distinct
            // sender once however many transactions it signed.
            if (tbA[i] != null && tbA[i].getItb().getFrom() != null) {
                addrs.add(tbA[i].from());
            }

            // j is never reset, so it accumulates the count of invalid boxes across all three
            // rounds.
            if (!tbA[i].isValid()) {
                j++;
            }
        }
        dd[1] = new Date();
        System.out.println(timeMessage + " time: " + (dd[1].getTime() - dd[0].getTime()));

        //init node
        InstanceWalletKeyStoreBCQTESLAPSSC1 nodeQT = new InstanceWalletKeyStoreBCQTESLAPSSC1("test_node_QT");

        // The initial global status is built from the verified boxes and the epoch, slot, database
        // id and slot time currently held by the state singleton.
        KeyWriterGlobalStatus kwGS = KeyWriterStatusUtility.initKeyWriterGlobalStatus(tbA,
                TkmCSBS.i().getEpoch(),
                TkmCSBS.i().getSlot(),
                TkmCSBS.i().getDatabaseUIDD(),
                TkmCSBS.i().getSlotTime());

        // The transactions are pushed before the status is persisted, so the persisted status
        // already includes their effects.
        TkmOperations.pushTransactions(kwGS, tbA);

        TkmOperations.persistGlobalStatus(kwGS);
        // Links are looked up for the deduplicated sender set at the current epoch and slot.
        TkmNodeManager.getLinkByAddr(addrs,
                TkmCSBS.i().getEpoch(),
                TkmCSBS.i().getSlot(),
                TkmCSBS.i().getDatabaseUIDD());

        // The block is built from the same status and boxes, signed with the node keystore at
        // index 0, and stamped with the state's slot time.
        TkmOperations.generateBlock(kwGS, tbA, nodeQT, 0,new Date(TkmCSBS.i().getSlotTime()));

        System.out.println(TkmTextUtils.prettyPrintKeyWriterGlobalStatus(kwGS));
        //persist
        TkmCSBS.i().saveCSB();

        //print transaction results
        System.out.println(TkmTextUtils.prettyPrintTransactionsResults(tbA, kwGS));

        // The stake maps are read after the block and status exist, then printed through helpers
        // from other test classes.
        ConcurrentSkipListMap<String, HolderStakesByTargetBean> holderStakesByTarget = NodeManagerUtils.getHolderStakesByTarget();
        ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> stakeDistribution = NodeManagerUtils.applyStakeDistribution();

        TkmTestOneThird.printStakeDistribution(stakeDistribution);
        TestTkmPayBack.printHolderStakesByTarget(holderStakesByTarget);

        // After a 25-second pause, the state is advanced to ESBean(0, 1) before the second round.
        Thread.sleep(25000);
        //change block
        TkmCSBS.i().goToNextStatus(new ESBean(0, 1), false);


        String ta0[] = TransactionGenerator.generateUnassignOverflowTransactionArray();
        TransactionBox[] tbA2 = new TransactionBox[ta0.length];
        for (int i = 0; i < ta0.length; i++) {
            if (Integer.remainderUnsigned(i, 10000) == 0) {
                System.out.println("verifing key number\t" + (i) + "\t\tblock number\t\t" + (i / 10000));
            }
            tbA2[i] = TkmWallet.verifyTransactionIntegrity(ta0[i]);

            if (!tbA2[i].isValid()) {
                j++;
            }
        }
        // The epoch, slot and time are read after the advance, so the new status pairs the
        // previous kwGS with the advanced state and the unassign boxes.
        KeyWriterGlobalStatus kwGS1 =
                TkmOperations.goToNextStatus(kwGS,
                        tbA2,
                        TkmCSBS.i().getEpoch(),
                        TkmCSBS.i().getSlot(),
                        TkmCSBS.i().getDatabaseUIDD(),
                        TkmCSBS.i().getSlotTime());
        TkmOperations.pushTransactions(kwGS1, tbA2);

        TkmOperations.persistGlobalStatus(kwGS1);
        System.out.println(TkmTextUtils.prettyPrintKeyWriterGlobalStatus(kwGS1));

        //print transaction results
        System.out.println(TkmTextUtils.prettyPrintTransactionsResults(tbA2, kwGS1));


        Thread.sleep(25000);
        //change block
        TkmCSBS.i().goToNextStatus(new ESBean(0, 2), false);


        // The third round repeats the second with deregister transactions, chaining from kwGS1
        // after advancing to ESBean(0, 2).
        String ta1[] = TransactionGenerator.generateDeregisterOverflowTransactionArray();
        TransactionBox[] tbA3 = new TransactionBox[ta1.length];
        for (int i = 0; i < ta1.length; i++) {
            if (Integer.remainderUnsigned(i, 10000) == 0) {
                System.out.println("verifing key number\t" + (i) + "\t\tblock number\t\t" + (i / 10000));
            }
            tbA3[i] = TkmWallet.verifyTransactionIntegrity(ta1[i]);

            if (!tbA3[i].isValid()) {
                j++;
            }
        }
        KeyWriterGlobalStatus kwGS2 =
                TkmOperations.goToNextStatus(kwGS1,
                        tbA3,
                        TkmCSBS.i().getEpoch(),
                        TkmCSBS.i().getSlot(),
                        TkmCSBS.i().getDatabaseUIDD(),
                        TkmCSBS.i().getSlotTime());
        TkmOperations.pushTransactions(kwGS2, tbA3);

        TkmOperations.persistGlobalStatus(kwGS2);
        System.out.println(TkmTextUtils.prettyPrintKeyWriterGlobalStatus(kwGS2));

        //print transaction results
        System.out.println(TkmTextUtils.prettyPrintTransactionsResults(tbA3, kwGS2));

        //persist
        TkmCSBS.i().saveCSB();

        //shutdown state
        TkmCSBS.shutdownState();
        for (int i = 0; i < tbA.length; i++
        ) {
            TransactionBox box = tbA[i];
        }
    }
}

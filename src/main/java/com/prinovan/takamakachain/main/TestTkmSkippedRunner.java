/*
 * Runs the same single-block setup as the pool test, then steps the chain state through three
 * further statuses with the skipped state set to false. It clears the box cache and chain folders
 * and builds 10000 stakeholder, 400 overflow and 100 main wallets, plus two extra 10000-wallet
 * lists. Their setup transactions go through a KeyWriterGlobalStatus into block 0 before the state
 * is saved. After printing the status and per-transaction results, it calls goToNextStatus three
 * times and then keeps the main thread waiting for 25 seconds. Two printing helpers, for reward
 * addresses and stake-by-target maps, sit alongside main.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.exceptions.threadSafeUtils.TransactionNotYetImplementedException;
import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.exceptions.wallet.WalletBurnedException;
import com.prinovan.takamakachain.exceptions.wallet.WalletEmptySeedException;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.support.ESBean;
import com.prinovan.takamakachain.test.TransactionGenerator;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.acceptedBet.HolderStakesByTargetBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterGlobalStatus;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStatusUtility;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmOperations;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCQTESLAPSSC1;
import com.prinovan.takamakachain.wallet.InstanceWalletKeystoreInterface;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TestTkmSkippedRunner {

    public static void main(String[] argv) throws IOException, TransactionNotYetImplementedException, UnlockWalletException, WalletBurnedException, WalletEmptySeedException {
        FileHelper.initProjectFiles();
        System.out.println("clean queue at startup");
        FileHelper.deleteFolderContent(Paths.get(FileHelper.getDefaultApplicationDirectoryPath().toString(), "tbox_cache_folder").toFile());
        System.out.println("clean chain at startup");
        FileHelper.deleteFolderContent(FileHelper.getChainDirectory().toFile());
        // Set right after the folders are emptied and before any wallet, block or status work in
        // this run.
        TkmCSBS.i().setSkippedState(false);
        InstanceWalletKeyStoreBCQTESLAPSSC1 nodeQT = new InstanceWalletKeyStoreBCQTESLAPSSC1("test_node_QT");

        InstanceWalletKeystoreInterface[] stakeholders = TransactionGenerator.generateWalletList("stakeholder", 10000, KeyContexts.WalletCypher.Ed25519BC);
        InstanceWalletKeystoreInterface[] overflows = TransactionGenerator.generateWalletList("overflow", 400, KeyContexts.WalletCypher.Ed25519BC);
        InstanceWalletKeystoreInterface[] mains = TransactionGenerator.generateWalletList("main", 100, KeyContexts.WalletCypher.Ed25519BC);
        // The returned arrays are discarded, so these two 10000-wallet lists take no part in the
        // transactions merged below. Only the effects of the calls themselves remain.
        TransactionGenerator.generateWalletList("spam", 10000, KeyContexts.WalletCypher.Ed25519BC);
        TransactionGenerator.generateWalletList("test sources red", 10000, KeyContexts.WalletCypher.Ed25519BC);

        String[] mergeStringArrays = TransactionGenerator.mergeStringArrays(TransactionGenerator.generateStakeholderDeclarations(stakeholders),
                TransactionGenerator.generateRedWalletsDeclarations(mains),
                TransactionGenerator.generateRedWalletsDeclarations(overflows),
                TransactionGenerator.generateRegisterMain(mains),
                TransactionGenerator.generateRegisterOverflow(overflows),
                TransactionGenerator.generateAssignOverflowToMain(mains, overflows),
                TransactionGenerator.generateStakeToMain(mains, stakeholders));
        // Decoding, status init, push, persist, block 0 and save follow the same order as in the
        // other setups, all on the one kwGS.
        TransactionBox[] fromJsonToTbox = TransactionGenerator.fromJsonToTbox(mergeStringArrays);
        KeyWriterGlobalStatus kwGS = KeyWriterStatusUtility.initKeyWriterGlobalStatus(fromJsonToTbox, 0, 0, TkmCSBS.i().getDatabaseUIDD(), TkmCSBS.i().getSlotTime());
        TkmOperations.pushTransactions(kwGS, fromJsonToTbox);
        TkmOperations.persistGlobalStatus(kwGS);
        TkmOperations.generateBlock(kwGS, fromJsonToTbox, nodeQT, 0, new Date(TkmCSBS.i().getSlotTime()));
        TkmCSBS.i().saveCSB();
        System.out.println(TkmTextUtils.prettyPrintKeyWriterGlobalStatus(kwGS));
        System.out.println(TkmTextUtils.prettyPrintTransactionsResults(fromJsonToTbox, kwGS));
        System.out.println("com.prinovan.takamakachain.main.TestTkmPayBack.main()");

        //step the chain state through the following statuses
        TkmCSBS.i().goToNextStatus(new ESBean(0, 7998), false);
        // All three calls pass 0 as the first ESBean value and false as the flag. They run in
        // ascending order of the second value: 7998, then 8998, then 16098.
        TkmCSBS.i().goToNextStatus(new ESBean(0, 8998), false);
        TkmCSBS.i().goToNextStatus(new ESBean(0, 16098), false);
        
        try {
            // Blocks the main thread for 25000 ms after the last status step. An interrupt ends
            // the wait early and is only logged, after which main returns.
            Thread.sleep(25000);
        } catch (InterruptedException ex) {
            Logger.getLogger(TestTkmSkippedRunner.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Prints one line per entry, in the skip list map's key order, pairing the number key with its
     * public key value.
     */
    private static void printRewardAddresses(ConcurrentSkipListMap<String, String> rewardAddresses) {
        for (Map.Entry<String, String> entry : rewardAddresses.entrySet()) {
            System.out.println("number address: " + entry.getKey() + " - \t address public key: " + entry.getValue());
        }
    }

    /**
     * For each holder, keyed by its sorting string, prints the holder address, how many terminal
     * bets it has and whether it is a main address. It then prints one line per bet with the
     * amount and the main address it targets, so a holder with two bets produces five lines.
     */
    public static void printHolderStakesByTarget(ConcurrentSkipListMap<String, HolderStakesByTargetBean> holderStakesByTarget) {
        for (Map.Entry<String, HolderStakesByTargetBean> holder : holderStakesByTarget.entrySet()) {
            System.out.println("Sorting address: " + holder.getKey());
            System.out.println("Holder address: " + holder.getValue().getHolderAddressUrl64());
            System.out.println("Nr of bets: " + holder.getValue().getTerminalBetsByTarget().size() + "\t IS MAIN ADDRESS: " + holder.getValue().IsMain().toString());
            for (Map.Entry<String, BigInteger> stake : holder.getValue().getTerminalBetsByTarget().entrySet()) {
                System.out.println("STAKE AMOUNT: " + stake.getValue().toString() + "\t MAIN ADDRESS: " + stake.getKey());
            }
        }
    }

}

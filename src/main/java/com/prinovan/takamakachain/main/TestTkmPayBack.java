/*
 * Builds a test chain with stakeholder, main and overflow wallets, and runs their declarations,
 * registrations, overflow assignments and stakes through a global status and into one block. It
 * then prints the status, the per-transaction results and, for one stakeholder key, its hash, hex
 * hash and sorting string. The two print helpers format sorted maps of reward addresses and of
 * holder stakes per target.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashAlgorithmNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashEncodeException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashProviderNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.TransactionNotYetImplementedException;
import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.exceptions.wallet.WalletBurnedException;
import com.prinovan.takamakachain.exceptions.wallet.WalletEmptySeedException;
import com.prinovan.takamakachain.exceptions.wallet.WalletException;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.test.TransactionGenerator;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.acceptedBet.HolderStakesByTargetBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterGlobalStatus;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStatusUtility;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmOperations;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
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

public class TestTkmPayBack {
    public static void main(String[] args) throws IOException, TransactionNotYetImplementedException, UnlockWalletException, WalletBurnedException, WalletEmptySeedException {
        FileHelper.initProjectFiles();
        System.out.println("clean queue at startup");
        FileHelper.deleteFolderContent(Paths.get(FileHelper.getDefaultApplicationDirectoryPath().toString(), "tbox_cache_folder").toFile());
        System.out.println("clean chain at startup");
        FileHelper.deleteFolderContent(FileHelper.getChainDirectory().toFile());
        // Node wallet that is handed to block generation below.
        InstanceWalletKeyStoreBCQTESLAPSSC1 nodeQT = new InstanceWalletKeyStoreBCQTESLAPSSC1("test_node_QT");
        // Wallet counts are 10000 stakeholders, 400 overflow and 100 main. The spam and red-source
        // lists are generated too, but their arrays are not kept.
        InstanceWalletKeystoreInterface[] stakeholders = TransactionGenerator.generateWalletList("stakeholder", 10000, KeyContexts.WalletCypher.Ed25519BC);
        InstanceWalletKeystoreInterface[] overflows = TransactionGenerator.generateWalletList("overflow", 400, KeyContexts.WalletCypher.Ed25519BC);
        InstanceWalletKeystoreInterface[] main = TransactionGenerator.generateWalletList("main", 100, KeyContexts.WalletCypher.Ed25519BC);
        TransactionGenerator.generateWalletList("spam", 10000, KeyContexts.WalletCypher.Ed25519BC);
        TransactionGenerator.generateWalletList("test sources red", 10000, KeyContexts.WalletCypher.Ed25519BC);
        // The merged array puts all declarations first, then main and overflow registrations, then
        // overflow-to-main assignments, and finally stakes to main wallets. Each later group uses
        // wallets declared by an earlier group.
        String[] mergeStringArrays = TransactionGenerator.
                mergeStringArrays(TransactionGenerator.generateStakeholderDeclarations(stakeholders),
                        TransactionGenerator.generateRedWalletsDeclarations(main),
                        TransactionGenerator.generateRedWalletsDeclarations(overflows),

                        TransactionGenerator.generateRegisterMain(main),
                        TransactionGenerator.generateRegisterOverflow(overflows),
                        TransactionGenerator.generateAssignOverflowToMain(main, overflows),
                        TransactionGenerator.generateStakeToMain(main, stakeholders)
                );
        TransactionBox[] fromJsonToTbox = TransactionGenerator.fromJsonToTbox(mergeStringArrays);
        // Epoch and slot are fixed at 0 here instead of being read from the state, while the
        // database id and slot time still come from it.
        KeyWriterGlobalStatus kwGS = KeyWriterStatusUtility.initKeyWriterGlobalStatus(fromJsonToTbox, 0, 0, TkmCSBS.i().getDatabaseUIDD(), TkmCSBS.i().getSlotTime());
        // Transactions are pushed into the status before it is persisted, and the block is
        // generated from the same boxes after that.
        TkmOperations.pushTransactions(kwGS, fromJsonToTbox);
        TkmOperations.persistGlobalStatus(kwGS);
        // The block time is the state's slot time turned into a Date, and 0 is passed along with
        // the node wallet.
        TkmOperations.generateBlock(kwGS, fromJsonToTbox, nodeQT, 0, new Date(TkmCSBS.i().getSlotTime()));
        TkmCSBS.i().saveCSB();
        System.out.println(TkmTextUtils.prettyPrintKeyWriterGlobalStatus(kwGS));
        System.out.println(TkmTextUtils.prettyPrintTransactionsResults(fromJsonToTbox, kwGS));
        System.out.println("com.prinovan.takamakachain.main.TestTkmPayBack.main()");

        // This part only prints: a failed key lookup or hash is logged, and main then ends
        // normally.
        String sample;
        try {
            sample = stakeholders[0].getPublicKeyAtIndexURL64(0);
            String sampleHash = TkmSignUtils.Hash256(sample);
            String sampleHashHex = TkmSignUtils.Hash256ToHex(sample);
            // The sorting string is derived from the base hash, not from the hex one.
            String sampleNumeric = TkmTextUtils.getSortingString(sampleHash);
            System.out.println("Ed25519BC publick key: \t" + sample);
            System.out.println("Hash: \t" + sampleHash);
            System.out.println("Hash: \t" + sampleHashHex);
            System.out.println("Numeric representation: "+sampleNumeric);
        } catch (HashEncodeException | HashAlgorithmNotFoundException | HashProviderNotFoundException | WalletException ex) {
            Logger.getLogger(TestTkmPayBack.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * ConcurrentSkipListMap iterates in ascending key order, so the addresses print sorted by
     * their number key.
     */
    private static void printRewardAddresses(ConcurrentSkipListMap<String, String> rewardAddresses) {
        for (Map.Entry<String, String> entry : rewardAddresses.entrySet()) {
            System.out.println("number address: " + entry.getKey() + " - \t address public key: " + entry.getValue());
        }
    }

    /**
     * Prints each holder in the map's ascending key order, followed by one line per stake from
     * that holder's terminal bets map, keyed by main address.
     */
    public static void printHolderStakesByTarget(ConcurrentSkipListMap<String, HolderStakesByTargetBean> holderStakesByTarget) {
        for (Map.Entry<String, HolderStakesByTargetBean> holder : holderStakesByTarget.entrySet()) {
            try {
                System.out.println("Sorting address: \t" + holder.getKey());
                System.out.println("Holder address hash: \t" + TkmSignUtils.Hash256(holder.getValue().getHolderAddressUrl64()));
                System.out.println("Holder address: \t" + holder.getValue().getHolderAddressUrl64());
                System.out.println("Nr of bets: " + holder.getValue().getTerminalBetsByTarget().size() + "\t IS MAIN ADDRESS: " + holder.getValue().IsMain().toString());
                for (Map.Entry<String, BigInteger> stake : holder.getValue().getTerminalBetsByTarget().entrySet()) {
                    System.out.println("STAKE AMOUNT: " + stake.getValue().toString() + "\t MAIN ADDRESS: " + stake.getKey());
                }
            } catch (HashEncodeException | HashAlgorithmNotFoundException | HashProviderNotFoundException ex) {
                Logger.getLogger(TestTkmPayBack.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

}

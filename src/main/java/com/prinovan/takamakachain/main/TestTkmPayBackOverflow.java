/*
 * Builds a fresh chain from a scripted set of setup transactions, then prints the resulting status
 * and stake distribution. It clears the transaction box cache folder and the chain directory,
 * creates a node wallet and six BCQTESLA_PS_1 wallet groups, and turns the groups into
 * stakeholder, red wallet, registration, assignment and stake transactions. Those transactions are
 * decoded into TransactionBox objects that seed a KeyWriterGlobalStatus. The status is pushed,
 * persisted and used with the node wallet to generate block 0, and then the TkmCSBS state is
 * saved. All printing happens only after that save.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.exceptions.threadSafeUtils.TransactionNotYetImplementedException;
import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.exceptions.wallet.WalletBurnedException;
import com.prinovan.takamakachain.exceptions.wallet.WalletEmptySeedException;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.test.TransactionGenerator;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterGlobalStatus;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStatusUtility;
import com.prinovan.takamakachain.utils.threadSafeUtils.NodeManagerUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmOperations;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCQTESLAPSSC1;
import com.prinovan.takamakachain.wallet.InstanceWalletKeystoreInterface;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class TestTkmPayBackOverflow {

    public static void main(String[] argv) throws IOException, TransactionNotYetImplementedException, UnlockWalletException, WalletBurnedException, WalletEmptySeedException {
        // Runs before the folder deletions below, which resolve their paths from FileHelper's
        // application and chain directories.
        FileHelper.initProjectFiles();
        System.out.println("clean queue at startup");
        // Emptying the box cache folder and the chain directory means a run does not inherit
        // queued boxes or blocks from an earlier run.
        FileHelper.deleteFolderContent(Paths.get(FileHelper.getDefaultApplicationDirectoryPath().toString(), "tbox_cache_folder").toFile());
        System.out.println("clean chain at startup");
        FileHelper.deleteFolderContent(FileHelper.getChainDirectory().toFile());

        InstanceWalletKeyStoreBCQTESLAPSSC1 nodeQT = new InstanceWalletKeyStoreBCQTESLAPSSC1("test_node_QT");
        // Wallet groups come in pairs, a larger set and a two-wallet overflow set: 256 and 2
        // stakeholders, 128 and 2 overflow wallets, and 8 and 2 main wallets.
        InstanceWalletKeystoreInterface[] stakeholders_main = TransactionGenerator.generateWalletList("stakeholder_main", 256,KeyContexts.WalletCypher.BCQTESLA_PS_1);
        InstanceWalletKeystoreInterface[] stakeholders_overflow = TransactionGenerator.generateWalletList("stakeholder_overflow", 2,KeyContexts.WalletCypher.BCQTESLA_PS_1);
        InstanceWalletKeystoreInterface[] overflows_main = TransactionGenerator.generateWalletList("overflow_main", 128,KeyContexts.WalletCypher.BCQTESLA_PS_1);
        InstanceWalletKeystoreInterface[] overflows_overflow = TransactionGenerator.generateWalletList("overflow_overflow", 2,KeyContexts.WalletCypher.BCQTESLA_PS_1);
        InstanceWalletKeystoreInterface[] main_main = TransactionGenerator.generateWalletList("main_main", 8,KeyContexts.WalletCypher.BCQTESLA_PS_1);
        InstanceWalletKeystoreInterface[] main_overflow = TransactionGenerator.generateWalletList("main_overflow", 2,KeyContexts.WalletCypher.BCQTESLA_PS_1);

        // The merged array keeps this order: declarations, then main and overflow registrations,
        // then overflow-to-main assignments, then stakes. In the last stake call, the two-wallet
        // stakeholder group is paired with overflows_overflow.
        String[] mergeStringArrays = TransactionGenerator.mergeStringArrays(TransactionGenerator.generateStakeholderDeclarations(stakeholders_main),
                TransactionGenerator.generateStakeholderDeclarations(stakeholders_overflow),
                TransactionGenerator.generateRedWalletsDeclarations(main_main),
                TransactionGenerator.generateRedWalletsDeclarations(main_overflow),
                TransactionGenerator.generateRedWalletsDeclarations(overflows_main),
                TransactionGenerator.generateRedWalletsDeclarations(overflows_overflow),
                TransactionGenerator.generateRegisterMain(main_main),
                TransactionGenerator.generateRegisterMain(main_overflow),
                TransactionGenerator.generateRegisterOverflow(overflows_main),
                TransactionGenerator.generateRegisterOverflow(overflows_overflow),
                TransactionGenerator.generateAssignOverflowToMain(main_main, overflows_main),
                TransactionGenerator.generateAssignOverflowToMain(main_overflow, overflows_overflow),
                TransactionGenerator.generateStakeToMain(main_main, stakeholders_main),
                TransactionGenerator.generateStakeToMain(overflows_overflow, stakeholders_overflow));

        TransactionBox[] fromJsonToTbox = TransactionGenerator.fromJsonToTbox(mergeStringArrays);

        // The status is built from the same box array that is later pushed and passed to
        // generateBlock, with the database id and slot time read from TkmCSBS.i().
        KeyWriterGlobalStatus kwGS = KeyWriterStatusUtility.initKeyWriterGlobalStatus(fromJsonToTbox, 0, 0, TkmCSBS.i().getDatabaseUIDD(), TkmCSBS.i().getSlotTime());

        // Push, persist, block generation and save run in this order on the one kwGS.
        // generateBlock therefore receives the status after the pushed transactions, and saveCSB
        // runs only once block 0, dated at the current slot time, has been produced.
        TkmOperations.pushTransactions(kwGS, fromJsonToTbox);
        TkmOperations.persistGlobalStatus(kwGS);
        TkmOperations.generateBlock(kwGS, fromJsonToTbox, nodeQT, 0, new Date(TkmCSBS.i().getSlotTime()));
        TkmCSBS.i().saveCSB();

        System.out.println(TkmTextUtils.prettyPrintKeyWriterGlobalStatus(kwGS));
        System.out.println(TkmTextUtils.prettyPrintTransactionsResults(fromJsonToTbox, kwGS));
        System.out.println("com.prinovan.takamakachain.main.TestTkmPayBack.main()");

        // The distribution is read after saveCSB and printed with the helper from TkmTestOneThird.
        ConcurrentSkipListMap<String, ConcurrentSkipListSet<Integer>> stakeDistribution = NodeManagerUtils.applyStakeDistribution();
        TkmTestOneThird.printStakeDistribution(stakeDistribution);
    }
}

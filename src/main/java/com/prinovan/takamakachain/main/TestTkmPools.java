/*
 * Prepares a fresh single-block chain with pools of stakers and then hands control to an
 * interactive node shell. After clearing the box cache and chain folders, it creates 10000
 * stakeholder, 400 overflow and 100 main Ed25519BC wallets. It turns them into declaration,
 * registration, assignment and stake transactions and runs them through a KeyWriterGlobalStatus
 * into block 0 before saving the TkmCSBS state. Only then are the logo printed and ShellNode
 * started, so the shell opens on the state this setup just wrote.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.cli.ShellNode;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.TransactionNotYetImplementedException;
import com.prinovan.takamakachain.exceptions.wallet.InvalidCypherException;
import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.exceptions.wallet.WalletBurnedException;
import com.prinovan.takamakachain.exceptions.wallet.WalletEmptySeedException;
import com.prinovan.takamakachain.globalContext.AnsiColor;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.test.TransactionGenerator;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterGlobalStatus;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterStatusUtility;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmOperations;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCQTESLAPSSC1;
import com.prinovan.takamakachain.wallet.InstanceWalletKeystoreInterface;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.IOException;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TestTkmPools {

    public static void main(String[] argv) throws IOException, UnlockWalletException, TransactionNotYetImplementedException, WalletBurnedException, WalletEmptySeedException  {
        // The escape sequence 033[37m switches the terminal to white text, and 033[0m resets it
        // after the three blank lines.
        System.out.println("\033[37mLoading...\n\n\n\033[0m");
       FileHelper.initProjectFiles();
        // Clearing both folders keeps boxes and blocks from earlier runs out of this setup.
        FileHelper.deleteFolderContent(Paths.get(FileHelper.getDefaultApplicationDirectoryPath().toString(), "tbox_cache_folder").toFile());
        FileHelper.deleteFolderContent(FileHelper.getChainDirectory().toFile());
        
        InstanceWalletKeyStoreBCQTESLAPSSC1 nodeQT = new InstanceWalletKeyStoreBCQTESLAPSSC1("test_node_QT");
        InstanceWalletKeystoreInterface[] stakeholders = TransactionGenerator.generateWalletList("stakeholder",10000,KeyContexts.WalletCypher.Ed25519BC);
        InstanceWalletKeystoreInterface[] overflows = TransactionGenerator.generateWalletList("overflow",400,KeyContexts.WalletCypher.Ed25519BC);
        InstanceWalletKeystoreInterface[] mains = TransactionGenerator.generateWalletList("main",100,KeyContexts.WalletCypher.Ed25519BC);

        // Same ordering as the other setups: declarations, registrations, assignment of the 400
        // overflow wallets to the 100 mains, then stakes from the 10000 stakeholders toward the
        // mains.
        String[] mergeStringArrays = TransactionGenerator.mergeStringArrays(TransactionGenerator.generateStakeholderDeclarations(stakeholders),
                TransactionGenerator.generateRedWalletsDeclarations(mains),
                TransactionGenerator.generateRedWalletsDeclarations(overflows),
                TransactionGenerator.generateRegisterMain(mains),
                TransactionGenerator.generateRegisterOverflow(overflows),
                TransactionGenerator.generateAssignOverflowToMain(mains, overflows),
                TransactionGenerator.generateStakeToMain(mains, stakeholders));

        TransactionBox[] fromJsonToTbox = TransactionGenerator.fromJsonToTbox(mergeStringArrays);

        KeyWriterGlobalStatus kwGS = KeyWriterStatusUtility.initKeyWriterGlobalStatus(fromJsonToTbox, 0, 0, TkmCSBS.i().getDatabaseUIDD(), TkmCSBS.i().getSlotTime());

        TkmOperations.pushTransactions(kwGS, fromJsonToTbox);
        TkmOperations.persistGlobalStatus(kwGS);
        
        // The block is numbered 0 and dated at the slot time read from TkmCSBS.i(). This call
        // comes after the status has been pushed and persisted.
        TkmOperations.generateBlock(kwGS, fromJsonToTbox, nodeQT, 0, new Date(TkmCSBS.i().getSlotTime()));
        
        TkmCSBS.i().saveCSB();
        
        AnsiColor.printLogo();
        try {
            // listen() runs on the main thread. If creating or running the shell throws any of the
            // three caught exceptions, it is logged at SEVERE with no message and main then
            // returns.
            ShellNode shell = new ShellNode();
            shell.listen();
        } catch (GeneralSecurityException | InvalidCypherException | IOException ex) {
            Logger.getLogger(TestTkmPools.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}

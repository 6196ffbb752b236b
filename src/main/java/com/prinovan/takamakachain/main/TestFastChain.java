/*
 * Builds a chain from a clean state and processes 2000 rounds of pay transactions, generating a
 * block signed by a node QTESLA wallet for each persisted status. The initial transactions create
 * the empty chain's status, a first block is generated from them at once, and 1000 Ed25519BC
 * stakeholder and pay wallets are made. Each round persists the current status with its boxes and
 * generates its block. It then builds new boxes with ChainInitiator.testPay and advances the
 * status with them, and prints the block or reports that none was generated.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.block.InternalBlockBean;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.TransactionNotYetImplementedException;
import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.exceptions.wallet.WalletBurnedException;
import com.prinovan.takamakachain.exceptions.wallet.WalletEmptySeedException;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.support.ChainInitiator;
import com.prinovan.takamakachain.support.ChainManager;
import com.prinovan.takamakachain.test.TransactionGenerator;
import com.prinovan.takamakachain.utils.threadSafeUtils.KeyWriterGlobalStatus;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmOperations;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCQTESLAPSSC1;
import com.prinovan.takamakachain.wallet.InstanceWalletKeystoreInterface;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TestFastChain {

    /*
    starting from a clean chain, the chain generation and elaboration is performed

     */
    public static void main(String[] args) throws UnlockWalletException, InterruptedException,
            WalletBurnedException, WalletEmptySeedException {
        /**
         * now creates a wallet for the node
         * this wallet is used by the node to sign the block it is working on
         */
        InstanceWalletKeyStoreBCQTESLAPSSC1 nodeQT = new InstanceWalletKeyStoreBCQTESLAPSSC1("test_node_QT");
        // The node wallet is opened before the chain files are cleared; the initial transactions
        // come from the default configuration once the files are gone.
        ChainInitiator.cleanChainFiles();
        TransactionBox[] initialTransactions = ChainInitiator.initDefaultConfiguration();
        KeyWriterGlobalStatus kwgs = ChainManager.initEmptyChain(initialTransactions);
        TransactionBox[] tb = initialTransactions;
        // The first block covers the initial status; it is generated with nodeQT, the 0 argument
        // and the current slot time as its date.
        InternalBlockBean generatedBlock = TkmOperations.generateBlock(kwgs,
                tb,
                nodeQT,
                0,
                new Date(TkmCSBS.i().getSlotTime()));
        KeyContexts.WalletCypher cy = KeyContexts.WalletCypher.Ed25519BC;
        /**
         * create the ready wallet memory key store holders
         */
        InstanceWalletKeystoreInterface[] holdersWallets = null;
        // Both lists stay null if generation throws, since the exceptions are only logged and the
        // loop still runs.
        InstanceWalletKeystoreInterface[] payWallets = null;

        try {
            holdersWallets = TransactionGenerator.generateWalletList("stakeholder", 1000, cy);
            payWallets = TransactionGenerator.generateWalletList("pay", 1000, cy);
        } catch (TransactionNotYetImplementedException ex) {
            Logger.getLogger(TestFastChain.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnlockWalletException ex) {
            Logger.getLogger(TestFastChain.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Boxes built late in a round are advanced into kwgs and persisted at the start of the
        // next round. Round 0 therefore persists the initial transactions, and the boxes from
        // round 1999 never reach gotToNextAndPersist.
        for (int i = 0; i < 2000; i++) {
            /**
             * next
             */
            ChainManager.gotToNextAndPersist(kwgs, tb);
            // Replaces the previous round's block; it is printed only at the end of this round,
            // after the status has moved on.
            generatedBlock = TkmOperations.generateBlock(kwgs,
                    tb,
                    nodeQT,
                    0,
                    new Date(TkmCSBS.i().getSlotTime()));
            /**
             * show the result of the transactions
             */
            System.out.println(TkmTextUtils.prettyPrintTransactionsResults(tb, kwgs));

            /**
             * generate a new set of pay wallets for this round
             */
            try {
                // The prefix carries the round number, so round 7 requests wallets named with
                // "pay7".
                payWallets = TransactionGenerator.generateWalletList("pay" + i, 1000, cy);
            } catch (TransactionNotYetImplementedException | UnlockWalletException ex) {
                Logger.getLogger(TestFastChain.class.getName()).log(Level.SEVERE, null, ex);
            }

            // The new boxes use the stakeholder list built once before the loop and the pay list
            // just made, with 2 and 5 passed to testPay.
            tb = ChainInitiator.testPay(holdersWallets, payWallets, 2, 5);
            try {
                payWallets = TransactionGenerator.generateWalletList("pay" + i, 1000, cy);
            } catch (TransactionNotYetImplementedException | UnlockWalletException ex) {
                Logger.getLogger(TestFastChain.class.getName()).log(Level.SEVERE, null, ex);
            }
            // The status carrying the new boxes becomes kwgs, which the next round persists and
            // turns into a block.
            kwgs = TkmOperations.goToNextStatus(kwgs, tb,
                    TkmCSBS.i().getEpoch(),
                    TkmCSBS.i().getSlot(),
                    TkmCSBS.i().getDatabaseUIDD(),
                    TkmCSBS.i().getSlotTime());

            // A null result from generateBlock is reported instead of printed.
            if(generatedBlock!=null){
                System.out.println("printing block");
                System.out.println(TkmTextUtils.prettyPrintInternalBlockBean(generatedBlock));
            }else{
                System.out.println("block not generated");
            }
        }
    }
}

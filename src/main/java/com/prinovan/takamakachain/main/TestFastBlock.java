/*
 * Drives a long run of pay rounds over a freshly initialized chain, using Ed25519BC wallets. The
 * chain files are cleared, and the default configuration supplies the initial transactions.
 * ChainManager builds the empty chain's status and its first internal block from them, and 1000
 * stakeholder and 1000 pay wallets are generated. Each of 2000 rounds builds boxes with
 * ChainInitiator.testPay and advances the status with them. It then persists the status with a
 * block, prints the results, regenerates the pay wallets and advances once more with the same
 * boxes.
 */
package com.prinovan.takamakachain.main;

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
import com.prinovan.takamakachain.wallet.InstanceWalletKeystoreInterface;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TestFastBlock {

    /**
     *
     * a massive test: generates 1000 stakeholder and 1000 pay Ed25519BC wallets
     * and runs 2000 rounds of random pay transactions, each persisted with a block
     *
     * @param args
     * @throws WalletBurnedException
     * @throws WalletEmptySeedException
     */
    public static void main(String[] args) throws WalletBurnedException,
            WalletEmptySeedException {
        /**
         * initialize the chainInitiator and creates a Zero status of the chain
         */
        ChainInitiator.cleanChainFiles();
        // The returned boxes seed the empty chain's status and, through tb, also make up the first
        // internal block.
        TransactionBox[] initialTransactions = ChainInitiator.initDefaultConfiguration();
        KeyWriterGlobalStatus kwgs = ChainManager.initEmptyChain(initialTransactions);
        TransactionBox[] tb = initialTransactions;
        // Every wallet list in this run is generated with this one cypher.
        KeyContexts.WalletCypher cy = KeyContexts.WalletCypher.Ed25519BC;
        /**
         * create the ready wallet memory key store holders
         */
        InstanceWalletKeystoreInterface[] holdersWallets = null;
        // Both lists stay null if generateWalletList throws, since the exceptions are only logged
        // and the run goes on into testPay.
        InstanceWalletKeystoreInterface[] payWallets = null;

        try {
            holdersWallets = TransactionGenerator.generateWalletList("stakeholder", 1000, cy);
            payWallets = TransactionGenerator.generateWalletList("pay", 1000, cy);
        } catch (TransactionNotYetImplementedException ex) {
            Logger.getLogger(TestFastBlock.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnlockWalletException ex) {
            Logger.getLogger(TestFastBlock.class.getName()).log(Level.SEVERE, null, ex);
        }
        /**
         * create the first internal block
         */
        ChainManager.createFirstBlockInternal(kwgs, tb);

        // Each round calls goToNextStatus twice: once with the fresh boxes before the block is
        // made, and again with the same boxes after the pay wallets are rebuilt.
        for (int i = 0; i < 2000; i++) {

            // This round's boxes come from the stakeholder and pay wallet lists, with 2 and 5
            // passed through to testPay.
            tb = ChainInitiator.testPay(holdersWallets, payWallets, 2, 5);
            /**
             * next
             */
            kwgs = TkmOperations.goToNextStatus(kwgs, tb,
                    TkmCSBS.i().getEpoch(),
                    TkmCSBS.i().getSlot(),
                    TkmCSBS.i().getDatabaseUIDD(),
                    TkmCSBS.i().getSlotTime());

            /**
             * run and generate block for the status just created
             */
            ChainManager.gotToNextAndPersistWithBlock(kwgs, tb);
            /**
             * show the result of the transactions
             */
            System.out.println(TkmTextUtils.prettyPrintTransactionsResults(tb, kwgs));
            /**
             * regenerate the pay wallets
             */
            try {
                // The prefix stays "pay" every round, and the new list replaces the one testPay
                // just used.
                payWallets = TransactionGenerator.generateWalletList("pay", 1000, cy);
            } catch (TransactionNotYetImplementedException | UnlockWalletException ex) {
                Logger.getLogger(TestFastBlock.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Advances again with the boxes just processed; the next round replaces tb with fresh
            // boxes but keeps this kwgs.
            kwgs = TkmOperations.goToNextStatus(kwgs, tb,
                    TkmCSBS.i().getEpoch(),
                    TkmCSBS.i().getSlot(),
                    TkmCSBS.i().getDatabaseUIDD(),
                    TkmCSBS.i().getSlotTime());
        }
    }
}

package com.prinovan.takamakachain.support;

import com.prinovan.takamakachain.block.TkmNode;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashAlgorithmNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashEncodeException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashProviderNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.TransactionNotYetImplementedException;
import com.prinovan.takamakachain.exceptions.wallet.WalletException;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.test.TransactionGenerator;
import com.prinovan.takamakachain.transactions.BuilderITB;
import com.prinovan.takamakachain.transactions.InternalTransactionBean;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTK;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCED25519;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCQTESLAPSSC1;
import com.prinovan.takamakachain.wallet.InstanceWalletKeystoreInterface;
import com.prinovan.takamakachain.wallet.TkmWallet;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Prepares a new chain: clears the chain files and builds the transactions of block zero.
 */
public class ChainInitiator {

    /**
     * Empties the chain folder and the transaction cache and deletes the default state, so the
     * node starts uninitialized. The blockZero folder and the wallets are kept.
     */
    public static void cleanChainFiles() {
        try {
            FileHelper.initProjectFiles();
        } catch (IOException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
        }
        FileHelper.deleteFolderContent(FileHelper.getChainDirectory().toFile());
        FileHelper.deleteFolderContent(FileHelper.getDefaultApplicationDirectoryPath().resolve("tbox_cache_folder").toFile());
        FileHelper.deleteSingleFile(FileHelper.getDefaultStatePath());
    }

    /**
     * The block zero transactions for the current slot time, in the cypher of the node's keys,
     * followed by a green declaration for each of the 1000 Ed25519 "stakeholder" wallets that
     * TestFastChain and TestFastBlock pay from.
     */
    public static TransactionBox[] initDefaultConfiguration() {
        Date slotDate = new Date(TkmCSBS.i().getSlotTime());
        TransactionBox[] genesis = DefaultInitParameters.EPHEMERAL_BLOCK_CYPHER == KeyContexts.WalletCypher.BCQTESLA_PS_1
                ? initBlock0Test(slotDate, 0, 0) : initBlock0TestED(slotDate, 0, 0);
        try {
            InstanceWalletKeystoreInterface[] holders = TransactionGenerator.generateWalletList("stakeholder", 1000, KeyContexts.WalletCypher.Ed25519BC);
            return ArrayUtils.addAll(genesis, TransactionGenerator.fromJsonToTbox(TransactionGenerator.generateStakeholderDeclarations(holders)));
        } catch (TransactionNotYetImplementedException | WalletException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
            return genesis;
        }
    }

    /**
     * Block zero transactions with qTESLA genesis wallets.
     */
    public static TransactionBox[] initBlock0Test(Date date, int epoch, int slot) {
        try {
            return initBlock0(new InstanceWalletKeyStoreBCQTESLAPSSC1("genesis_main_QT"), new InstanceWalletKeyStoreBCQTESLAPSSC1("genesis_holder_QT"), date, epoch, slot);
        } catch (WalletException | HashEncodeException | HashAlgorithmNotFoundException | HashProviderNotFoundException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
            return new TransactionBox[0];
        }
    }

    /**
     * Block zero transactions with Ed25519 genesis wallets.
     */
    public static TransactionBox[] initBlock0TestED(Date date, int epoch, int slot) {
        try {
            return initBlock0(new InstanceWalletKeyStoreBCED25519("genesis_main"), new InstanceWalletKeyStoreBCED25519("genesis_holder"), date, epoch, slot);
        } catch (WalletException | HashEncodeException | HashAlgorithmNotFoundException | HashProviderNotFoundException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
            return new TransactionBox[0];
        }
    }

    /**
     * Registers the genesis main and this node's key as an overflow of it, funds both with red
     * tokens for their fees, gives the holder green tokens and stakes part of them on the main,
     * so that this node forges the first epoch. Every transaction is dated at the block's slot.
     */
    private static TransactionBox[] initBlock0(InstanceWalletKeystoreInterface main, InstanceWalletKeystoreInterface holder, Date date, int epoch, int slot) throws WalletException, HashEncodeException, HashAlgorithmNotFoundException, HashProviderNotFoundException {
        InstanceWalletKeystoreInterface node = TkmNode.i().getMainNodeKeystore();
        int nodeIndex = TkmNode.i().getNodeKeyNumber();
        String mainKey = main.getPublicKeyAtIndexURL64(0);
        String holderKey = holder.getPublicKeyAtIndexURL64(0);
        String nodeKey = TkmNode.i().getOverflowNodePersistentUrl64Key();

        ArrayList<TransactionBox> transactions = new ArrayList<>();
        transactions.add(sign(BuilderITB.declaration(mainKey, BigInteger.ZERO, TkmTK.unitTK(10000), "genesis main fees"), main, 0, date, epoch, slot));
        transactions.add(sign(BuilderITB.declaration(nodeKey, BigInteger.ZERO, TkmTK.unitTK(10000), "genesis node fees"), main, 0, date, epoch, slot));
        transactions.add(sign(BuilderITB.declaration(holderKey, TkmTK.unitTK(1000000), BigInteger.ZERO, "genesis holder tokens"), main, 0, date, epoch, slot));
        transactions.add(sign(BuilderITB.registerMain(mainKey, "genesis main"), main, 0, date, epoch, slot));
        transactions.add(sign(BuilderITB.registerOverflow(nodeKey, "genesis node"), node, nodeIndex, date, epoch, slot));
        transactions.add(sign(BuilderITB.assignOverflow(mainKey, nodeKey, "genesis node assigned"), main, 0, date, epoch, slot));
        transactions.add(sign(BuilderITB.stake(holderKey, mainKey, TkmTK.unitTK(100000), "genesis stake"), holder, 0, date, epoch, slot));
        return transactions.toArray(new TransactionBox[0]);
    }

    /**
     * Dates the transaction at the block's slot, hashes it again and signs it.
     */
    private static TransactionBox sign(InternalTransactionBean itb, InstanceWalletKeystoreInterface signer, int index, Date date, int epoch, int slot) throws WalletException, HashEncodeException, HashAlgorithmNotFoundException, HashProviderNotFoundException {
        itb.setNotBefore(date);
        itb.setEpoch(epoch);
        itb.setSlot(slot);
        itb.setTransactionHash(null);
        itb.setTransactionHash(TkmSignUtils.Hash256ToHex(TkmTextUtils.toJson(itb)));
        return TkmWallet.verifyTransactionIntegrity(TkmWallet.createGenericTransaction(itb, signer, index));
    }

    /**
     * One payment from each holder to a random payee, of a random whole number of green tokens
     * between minTokens and maxTokens. A payment that can not be signed is logged and left out.
     */
    public static TransactionBox[] testPay(InstanceWalletKeystoreInterface[] holders, InstanceWalletKeystoreInterface[] payees, int minTokens, int maxTokens) {
        ArrayList<TransactionBox> transactions = new ArrayList<>();
        for (InstanceWalletKeystoreInterface holder : holders) {
            try {
                InstanceWalletKeystoreInterface payee = payees[ThreadLocalRandom.current().nextInt(payees.length)];
                BigInteger amount = TkmTK.unitTK(ThreadLocalRandom.current().nextInt(minTokens, maxTokens + 1));
                InternalTransactionBean itb = BuilderITB.pay(holder.getPublicKeyAtIndexURL64(0), payee.getPublicKeyAtIndexURL64(0), amount, BigInteger.ZERO, "test pay");
                transactions.add(TkmWallet.verifyTransactionIntegrity(TkmWallet.createGenericTransaction(itb, holder, 0)));
            } catch (WalletException ex) {
                Log.logStacktrace(Level.SEVERE, ex);
            }
        }
        return transactions.toArray(new TransactionBox[0]);
    }
}

package com.prinovan.takamakachain.test;

import com.prinovan.takamakachain.exceptions.threadSafeUtils.TransactionNotYetImplementedException;
import com.prinovan.takamakachain.exceptions.wallet.InvalidWalletIndexException;
import com.prinovan.takamakachain.exceptions.wallet.PublicKeySerializzationException;
import com.prinovan.takamakachain.exceptions.wallet.TransactionCanNotBeCreatedException;
import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.exceptions.wallet.WalletException;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.globalContext.KeyContexts.TransactionType;
import com.prinovan.takamakachain.transactions.BuilderITB;
import com.prinovan.takamakachain.transactions.InternalTransactionBean;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTK;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCED25519;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCQTESLAPSSC1;
import com.prinovan.takamakachain.wallet.InstanceWalletKeystoreInterface;
import com.prinovan.takamakachain.wallet.TkmWallet;
import com.prinovan.takamakachain.wallet.TransactionBox;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;

/**
 * Wallets and signed transactions for the check programs. Every wallet signs with its key at
 * index 0 unless an index is given.
 */
public class TransactionGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The wallets prefix0 .. prefix(n-1), opened or created with the default password.
     */
    public static InstanceWalletKeystoreInterface[] generateWalletList(String prefix, int n, KeyContexts.WalletCypher cypher) throws TransactionNotYetImplementedException, UnlockWalletException {
        InstanceWalletKeystoreInterface[] wallets = new InstanceWalletKeystoreInterface[n];
        for (int i = 0; i < n; i++) {
            switch (cypher) {
                case Ed25519BC:
                    wallets[i] = new InstanceWalletKeyStoreBCED25519(prefix + i);
                    break;
                case BCQTESLA_PS_1:
                    wallets[i] = new InstanceWalletKeyStoreBCQTESLAPSSC1(prefix + i);
                    break;
                default:
                    throw new TransactionNotYetImplementedException("no wallet of cypher " + cypher);
            }
        }
        return wallets;
    }

    /**
     * The content of a transaction of the type. A declaration credits to, sent by from; a stake
     * moves the green amount from the holder to the main node; a stake undo needs only from.
     */
    public static InternalTransactionBean getTransactionBean(TransactionType type, String from, String to, BigInteger green, BigInteger red, String message) throws TransactionNotYetImplementedException {
        switch (type) {
            case PAY:
                return BuilderITB.pay(from, to, green, red, message);
            case DECLARATION:
                InternalTransactionBean declaration = BuilderITB.declaration(to, green, red, message);
                declaration.setFrom(from);
                return declaration;
            case STAKE:
                return BuilderITB.stake(from, to, green, message);
            case STAKE_UNDO:
                return BuilderITB.stakeUndo(from, message);
            default:
                throw new TransactionNotYetImplementedException("transaction type " + type + " is not generated");
        }
    }

    /**
     * A payment valid from the given date, at the given epoch and slot.
     */
    public static InternalTransactionBean getTransactionBean(TransactionType type, String from, String to, BigInteger green, BigInteger red, String message, Date notBefore, int epoch, int slot) throws TransactionNotYetImplementedException {
        if (type != TransactionType.PAY) {
            throw new TransactionNotYetImplementedException("transaction type " + type + " is not generated with a date");
        }
        return BuilderITB.pay(from, to, green, red, message, notBefore, epoch, slot);
    }

    private static String sign(InternalTransactionBean itb, InstanceWalletKeystoreInterface wallet, int index) throws TransactionCanNotBeCreatedException, InvalidWalletIndexException, PublicKeySerializzationException {
        return TkmTextUtils.toJson(TkmWallet.createGenericTransaction(itb, wallet, index));
    }

    /**
     * n signed transactions of the type from the one wallet named prefix: the sender is a key
     * below fromKeys, the receiver one of the toKeys keys after them, the amounts random up to
     * maxGreen and maxRed.
     */
    public static String[] generateTransactionArray(int n, TransactionType type, String walletPrefix, int fromKeys, int toKeys, int maxGreen, int maxRed) throws TransactionNotYetImplementedException, UnlockWalletException, TransactionCanNotBeCreatedException, InvalidWalletIndexException, PublicKeySerializzationException {
        InstanceWalletKeystoreInterface wallet = new InstanceWalletKeyStoreBCED25519(walletPrefix);
        String[] transactions = new String[n];
        for (int i = 0; i < n; i++) {
            int fromIndex = i % fromKeys;
            String from = wallet.getPublicKeyAtIndexURL64(fromIndex);
            String to = wallet.getPublicKeyAtIndexURL64(fromKeys + RANDOM.nextInt(toKeys));
            BigInteger green = BigInteger.valueOf(RANDOM.nextInt(maxGreen + 1));
            BigInteger red = BigInteger.valueOf(RANDOM.nextInt(maxRed + 1));
            if (type == TransactionType.DECLARATION) {
                // declarations fund the senders, enough for the fees of what follows
                to = from;
                green = TkmTK.unitTK(maxGreen);
                red = TkmTK.unitTK(maxRed);
            }
            transactions[i] = sign(getTransactionBean(type, from, to, green, red, type + " " + i), wallet, fromIndex);
        }
        return transactions;
    }

    /**
     * The transactions of the type, then as many payments between the same keys.
     */
    public static String[] generateTransactionArrayWithPay(int n, TransactionType type, String walletPrefix, int fromKeys, int toKeys, int maxGreen, int maxRed) throws TransactionNotYetImplementedException, UnlockWalletException, TransactionCanNotBeCreatedException, InvalidWalletIndexException, PublicKeySerializzationException {
        return mergeStringArrays(generateTransactionArray(n, type, walletPrefix, fromKeys, toKeys, maxGreen, maxRed),
                generateTransactionArray(n, TransactionType.PAY, walletPrefix, fromKeys, toKeys, maxGreen, maxRed));
    }

    /**
     * As generateTransactionArrayWithPay, followed by a stake of each sending key to the first
     * receiving key and a stake undo of each sending key.
     */
    public static String[] generateTransactionArrayWithPaySU(int n, TransactionType type, String walletPrefix, int fromKeys, int toKeys, int maxGreen, int maxRed) throws TransactionNotYetImplementedException, UnlockWalletException, TransactionCanNotBeCreatedException, InvalidWalletIndexException, PublicKeySerializzationException {
        InstanceWalletKeystoreInterface wallet = new InstanceWalletKeyStoreBCED25519(walletPrefix);
        String[] stakes = new String[fromKeys * 2];
        for (int i = 0; i < fromKeys; i++) {
            String from = wallet.getPublicKeyAtIndexURL64(i);
            stakes[i] = sign(getTransactionBean(TransactionType.STAKE, from, wallet.getPublicKeyAtIndexURL64(fromKeys), TkmTK.unitTK(200), null, "stake " + i), wallet, i);
            stakes[fromKeys + i] = sign(getTransactionBean(TransactionType.STAKE_UNDO, from, null, null, null, "stake undo " + i), wallet, i);
        }
        return mergeStringArrays(generateTransactionArrayWithPay(n, type, walletPrefix, fromKeys, toKeys, maxGreen, maxRed), stakes);
    }

    /**
     * A green payment of the amount from each wallet to the wallet at the same place in to.
     */
    public static String[] generatePayToGreen(InstanceWalletKeystoreInterface[] from, InstanceWalletKeystoreInterface[] to, BigInteger amount) throws UnlockWalletException {
        ArrayList<String> transactions = new ArrayList<>();
        for (int i = 0; i < from.length; i++) {
            try {
                transactions.add(sign(BuilderITB.pay(from[i].getPublicKeyAtIndexURL64(0), to[i % to.length].getPublicKeyAtIndexURL64(0), amount, BigInteger.ZERO, "pay to green " + i), from[i], 0));
            } catch (WalletException ex) {
                Log.logStacktrace(Level.SEVERE, ex);
            }
        }
        return transactions.toArray(new String[0]);
    }

    public static TransactionBox[] fromJsonToTbox(String[] transactions) {
        TransactionBox[] boxes = new TransactionBox[transactions.length];
        for (int i = 0; i < transactions.length; i++) {
            boxes[i] = TkmWallet.verifyTransactionIntegrity(transactions[i]);
        }
        return boxes;
    }

    public static String[] mergeStringArrays(String[]... arrays) {
        ArrayList<String> merged = new ArrayList<>();
        for (String[] array : arrays) {
            merged.addAll(Arrays.asList(array));
        }
        return merged.toArray(new String[0]);
    }

    /**
     * A uniform random number from min to max, both included.
     */
    public static BigInteger pickABigNumberInRange(BigInteger min, BigInteger max) {
        BigInteger range = max.subtract(min).add(BigInteger.ONE);
        BigInteger pick;
        do {
            pick = new BigInteger(range.bitLength(), RANDOM);
        } while (pick.compareTo(range) >= 0);
        return min.add(pick);
    }

    /**
     * One transaction for each position, signed by the wallet at its key index.
     */
    public static String[] generateTransactionArrayWithPersonalizedValues(InstanceWalletKeystoreInterface[] wallets, Integer[] keyIndex, TransactionType[] types, String[] from, String[] to, BigInteger[] green, BigInteger[] red, String[] messages) throws TransactionNotYetImplementedException, TransactionCanNotBeCreatedException, InvalidWalletIndexException, PublicKeySerializzationException {
        String[] transactions = new String[wallets.length];
        for (int i = 0; i < wallets.length; i++) {
            transactions[i] = sign(getTransactionBean(types[i], from[i], to[i], green[i], red[i], messages[i]), wallets[i], keyIndex[i]);
        }
        return transactions;
    }

    private interface Builder {

        InternalTransactionBean build(int i, String address) throws WalletException;
    }

    /**
     * One transaction for each wallet, signed by its key 0; failures are logged and skipped.
     */
    private static String[] forEach(InstanceWalletKeystoreInterface[] wallets, Builder builder) {
        ArrayList<String> transactions = new ArrayList<>();
        for (int i = 0; i < wallets.length; i++) {
            try {
                transactions.add(sign(builder.build(i, wallets[i].getPublicKeyAtIndexURL64(0)), wallets[i], 0));
            } catch (WalletException ex) {
                Log.logStacktrace(Level.SEVERE, ex);
            }
        }
        return transactions.toArray(new String[0]);
    }

    /**
     * Each stakeholder declares 10,000 green tokens to itself.
     */
    public static String[] generateStakeholderDeclarations(InstanceWalletKeystoreInterface[] wallets) {
        return forEach(wallets, (i, address) -> BuilderITB.declaration(address, TkmTK.unitTK(10000), BigInteger.ZERO, "stakeholder declaration " + i));
    }

    /**
     * Each wallet declares 10,000 red tokens to itself.
     */
    public static String[] generateRedWalletsDeclarations(InstanceWalletKeystoreInterface[] wallets) {
        return forEach(wallets, (i, address) -> BuilderITB.declaration(address, BigInteger.ZERO, TkmTK.unitTK(10000), "red declaration " + i));
    }

    public static String[] generateRegisterMain(InstanceWalletKeystoreInterface[] wallets) {
        return forEach(wallets, (i, address) -> BuilderITB.registerMain(address, "main " + i));
    }

    public static String[] generateRegisterOverflow(InstanceWalletKeystoreInterface[] wallets) {
        return forEach(wallets, (i, address) -> BuilderITB.registerOverflow(address, "overflow " + i));
    }

    /**
     * Overflow i goes to main i modulo the number of mains; the main signs.
     */
    public static String[] generateAssignOverflowToMain(InstanceWalletKeystoreInterface[] mains, InstanceWalletKeystoreInterface[] overflows) {
        InstanceWalletKeystoreInterface[] signers = new InstanceWalletKeystoreInterface[overflows.length];
        for (int i = 0; i < overflows.length; i++) {
            signers[i] = mains[i % mains.length];
        }
        return forEach(signers, (i, address) -> BuilderITB.assignOverflow(address, overflows[i].getPublicKeyAtIndexURL64(0), "assign overflow " + i));
    }

    /**
     * Holder i stakes 1,000 tokens on main i modulo the number of mains.
     */
    public static String[] generateStakeToMain(InstanceWalletKeystoreInterface[] mains, InstanceWalletKeystoreInterface[] holders) {
        return forEach(holders, (i, address) -> BuilderITB.stake(address, mains[i % mains.length].getPublicKeyAtIndexURL64(0), TkmTK.unitTK(1000), "stake " + i));
    }

    private static final int FIXED_MAINS = 2;
    private static final int FIXED_OVERFLOWS = 4;

    private static InstanceWalletKeystoreInterface[] fixedWallets(String prefix, int n) throws UnlockWalletException {
        InstanceWalletKeystoreInterface[] wallets = new InstanceWalletKeystoreInterface[n];
        for (int i = 0; i < n; i++) {
            wallets[i] = new InstanceWalletKeyStoreBCED25519(prefix + i);
        }
        return wallets;
    }

    /**
     * The fixed node set: two mains and four overflows are funded, registered, and each overflow
     * assigned to a main.
     */
    public static String[] generateAssignOverflowTransactionArray() throws WalletException {
        InstanceWalletKeystoreInterface[] mains = fixedWallets("fixed_main", FIXED_MAINS);
        InstanceWalletKeystoreInterface[] overflows = fixedWallets("fixed_overflow", FIXED_OVERFLOWS);
        return mergeStringArrays(generateRedWalletsDeclarations(mains), generateRedWalletsDeclarations(overflows),
                generateRegisterMain(mains), generateRegisterOverflow(overflows), generateAssignOverflowToMain(mains, overflows));
    }

    /**
     * Each main of the fixed set unassigns its overflows.
     */
    public static String[] generateUnassignOverflowTransactionArray() throws WalletException {
        InstanceWalletKeystoreInterface[] mains = fixedWallets("fixed_main", FIXED_MAINS);
        InstanceWalletKeystoreInterface[] overflows = fixedWallets("fixed_overflow", FIXED_OVERFLOWS);
        InstanceWalletKeystoreInterface[] signers = new InstanceWalletKeystoreInterface[FIXED_OVERFLOWS];
        for (int i = 0; i < FIXED_OVERFLOWS; i++) {
            signers[i] = mains[i % FIXED_MAINS];
        }
        return forEach(signers, (i, address) -> BuilderITB.unassignOverflow(address, overflows[i].getPublicKeyAtIndexURL64(0), "unassign overflow " + i));
    }

    /**
     * Each overflow of the fixed set deregisters.
     */
    public static String[] generateDeregisterOverflowTransactionArray() throws WalletException {
        return forEach(fixedWallets("fixed_overflow", FIXED_OVERFLOWS), (i, address) -> BuilderITB.deregisterOverflow(address, "deregister overflow " + i));
    }
}

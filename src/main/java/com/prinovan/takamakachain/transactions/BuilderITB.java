package com.prinovan.takamakachain.transactions;

import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashAlgorithmNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashEncodeException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashProviderNotFoundException;
import com.prinovan.takamakachain.globalContext.KeyContexts.TransactionType;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import java.math.BigInteger;
import java.util.Date;
import java.util.logging.Level;

/**
 * Builds the content of each kind of transaction. Addresses are base64url public keys; a null
 * sender is filled in with the signer's address when the transaction is signed.
 */
public class BuilderITB {

    private static InternalTransactionBean build(TransactionType type, String from, String to, BigInteger green, BigInteger red, String message, Date notBefore, Integer epoch, Integer slot) {
        InternalTransactionBean itb = new InternalTransactionBean();
        itb.setTransactionType(type);
        itb.setFrom(from);
        itb.setTo(to);
        itb.setGreenValue(green);
        itb.setRedValue(red);
        itb.setMessage(message);
        itb.setNotBefore(notBefore);
        itb.setEpoch(epoch);
        itb.setSlot(slot);
        try {
            itb.setTransactionHash(TkmSignUtils.Hash256ToHex(TkmTextUtils.toJson(itb)));
        } catch (HashEncodeException | HashAlgorithmNotFoundException | HashProviderNotFoundException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
        }
        return itb;
    }

    /**
     * The notBefore of a transaction made now. A block includes the transactions whose notBefore
     * lies from its slot's start to 10 minutes after it, and the next block may be the one of the
     * next slot; dated 2 minutes ahead, as TestWallets does, the transaction enters the next block.
     */
    private static Date sendDate() {
        return new Date(System.currentTimeMillis() + 120000L);
    }

    public static InternalTransactionBean pay(String from, String to, BigInteger green, BigInteger red, String message) {
        return build(TransactionType.PAY, from, to, green, red, message, sendDate(), null, null);
    }

    public static InternalTransactionBean pay(String from, String to, BigInteger green, BigInteger red, String message, Date notBefore, int epoch, int slot) {
        return build(TransactionType.PAY, from, to, green, red, message, notBefore, epoch, slot);
    }

    /**
     * Credits the receiver with new tokens; the signer is the sender.
     */
    public static InternalTransactionBean declaration(String to, BigInteger green, BigInteger red, String message) {
        return build(TransactionType.DECLARATION, null, to, green, red, message, sendDate(), null, null);
    }

    public static InternalTransactionBean stake(String from, String to, BigInteger amount, String message) {
        return build(TransactionType.STAKE, from, to, amount, null, message, sendDate(), null, null);
    }

    public static InternalTransactionBean stakeUndo(String from, String message) {
        return build(TransactionType.STAKE_UNDO, from, null, null, null, message, sendDate(), null, null);
    }

    public static InternalTransactionBean registerMain(String from, String message) {
        return build(TransactionType.REGISTER_MAIN, from, null, null, null, message, sendDate(), null, null);
    }

    public static InternalTransactionBean registerOverflow(String from, String message) {
        return build(TransactionType.REGISTER_OVERFLOW, from, null, null, null, message, sendDate(), null, null);
    }

    public static InternalTransactionBean assignOverflow(String main, String overflow, String message) {
        return build(TransactionType.ASSIGN_OVERFLOW, main, overflow, null, null, message, sendDate(), null, null);
    }

    public static InternalTransactionBean unassignOverflow(String main, String overflow, String message) {
        return build(TransactionType.UNASSIGN_OVERFLOW, main, overflow, null, null, message, sendDate(), null, null);
    }

    public static InternalTransactionBean deregisterOverflow(String from, String message) {
        return build(TransactionType.DEREGISTER_OVERFLOW, from, null, null, null, message, sendDate(), null, null);
    }

    /**
     * The hash of a block, signed by the key that forges it.
     */
    public static InternalTransactionBean blockHash(String from, int epoch, int slot, String blockHash, Date notBefore) {
        return build(TransactionType.UNDEFINED, from, null, null, null, blockHash, notBefore, epoch, slot);
    }

    /**
     * The reward of a block's forger.
     */
    public static InternalTransactionBean coinBase(String to, int epoch, int slot, BigInteger green, BigInteger red, String message, Date notBefore) {
        return build(TransactionType.UNDEFINED, null, to, green, red, message, notBefore, epoch, slot);
    }

    /**
     * A request between two peers, from and to being host:port, for the state at epoch, slot
     * and block hash.
     */
    public static InternalTransactionBean statePointerTransaction(String from, String to, int epoch, int slot, String blockHash) {
        return build(TransactionType.STATE_POINTER_TRANSACTION, from, to, null, null, blockHash, new Date(), epoch, slot);
    }
}

/*
 * Turns transaction and block beans into signed TransactionBeans and checks signed ones back.
 * createGenericTransaction makes the bean's JSON and hands it to sign, which signs its bytes with
 * the wallet key at the index and packs the message, the signer's base64url public key, the
 * base64url signature and the cypher. verifySignature decodes the key and signature and sends them
 * to the static verify of the keystore that the cypher names. Both verifyTransactionIntegrity
 * methods end in box, which decodes the inner transaction, requires its fields, a sender equal to
 * the signer and a good signature, and computes the single-inclusion hash.
 */
package com.prinovan.takamakachain.wallet;

import com.prinovan.takamakachain.block.InternalBlockBean;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashAlgorithmNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashEncodeException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashProviderNotFoundException;
import com.prinovan.takamakachain.exceptions.wallet.InvalidWalletIndexException;
import com.prinovan.takamakachain.exceptions.wallet.PublicKeySerializzationException;
import com.prinovan.takamakachain.exceptions.wallet.TransactionCanNotBeCreatedException;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.transactions.InternalTransactionBean;
import com.prinovan.takamakachain.transactions.TransactionBean;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import java.util.logging.Level;

/**
 * Signs transactions and checks signed ones.
 */
public class TkmWallet {

    /**
     * Signs the transaction with the key at the index. A transaction with no sender is sent by
     * the signer.
     */
    public static TransactionBean createGenericTransaction(InternalTransactionBean itb, InstanceWalletKeystoreInterface iwk, int index) throws TransactionCanNotBeCreatedException {
        // The public key is read before the JSON is made because it may fill in the sender, and
        // the signed message must carry that sender; the caller's bean is changed in place.
        try {
            String publicKey = iwk.getPublicKeyAtIndexURL64(index);
            // Only a null sender is replaced; a sender set to another address is kept, and box
            // then marks the transaction invalid because the sender must equal the signer's key.
            if (itb.getFrom() == null) {
                itb.setFrom(publicKey);
            }
            return sign(TkmTextUtils.toJson(itb), iwk, index, publicKey);
        } catch (InvalidWalletIndexException | PublicKeySerializzationException ex) {
            // Index and key-encoding failures both reach the caller as one exception type.
            throw new TransactionCanNotBeCreatedException(ex);
        }
    }

    /**
     * Signs a block with the key at the index: the block's JSON is the message.
     */
    public static TransactionBean createGenericTransaction(InternalBlockBean ibb, InstanceWalletKeystoreInterface iwk, int index) throws TransactionCanNotBeCreatedException {
        try {
            // The block bean is not changed; its JSON alone is the signed message.
            return sign(TkmTextUtils.toJson(ibb), iwk, index, iwk.getPublicKeyAtIndexURL64(index));
        } catch (InvalidWalletIndexException | PublicKeySerializzationException ex) {
            throw new TransactionCanNotBeCreatedException(ex);
        }
    }

    /**
     * The message is turned to bytes in FixedParameters.CHARSET, the charset verifySignature uses
     * to get the same bytes back; any other charset would make good signatures fail.
     */
    static TransactionBean sign(String message, InstanceWalletKeystoreInterface iwk, int index, String publicKey) throws TransactionCanNotBeCreatedException, InvalidWalletIndexException {
        byte[] signature = iwk.sign(index, message.getBytes(FixedParameters.CHARSET));
        // The signature is base64url like the public key, and verifySignature decodes both the
        // same way.
        return new TransactionBean(message, publicKey, TkmSignUtils.fromByteArrayToB64URL(signature), iwk.getWalletCypher());
    }

    /**
     * True when the signature is the signer's over the message (a transaction or a block).
     */
    public static boolean verifySignature(TransactionBean tb) {
        byte[] publicKey = TkmSignUtils.fromB64URLToByteArray(tb.getPublicKey());
        byte[] signature = TkmSignUtils.fromB64URLToByteArray(tb.getSignature());
        // Any missing part answers false before any cryptography runs.
        if (publicKey == null || signature == null || tb.getMessage() == null || tb.getWalletCypher() == null) {
            return false;
        }
        byte[] message = tb.getMessage().getBytes(FixedParameters.CHARSET);
        // The cypher chooses the verifier, so a key is only checked with the algorithm it was
        // signed under.
        switch (tb.getWalletCypher()) {
            case Ed25519BC:
                return InstanceWalletKeyStoreBCED25519.verify(publicKey, message, signature);
            case BCQTESLA_PS_1:
                return InstanceWalletKeyStoreBCQTESLAPSSC1.verify(publicKey, message, signature);
            // A cypher with no case here is never valid.
            default:
                return false;
        }
    }

    /**
     * Decodes and checks a signed transaction: the signature must be the sender's. Never null;
     * a transaction that does not parse or whose signature fails gives an invalid box.
     */
    public static TransactionBox verifyTransactionIntegrity(String transactionJson) {
        // The bean may be null when the JSON does not parse; box handles that.
        TransactionBean tb = TkmTextUtils.transactionBeanFromJson(transactionJson);
        return box(transactionJson, tb);
    }

    public static TransactionBox verifyTransactionIntegrity(TransactionBean tb) {
        // The stored JSON is made again from the bean, so it is also what gets hashed when there
        // is no signature.
        return box(TkmTextUtils.toJson(tb), tb);
    }

    private static TransactionBox box(String transactionJson, TransactionBean tb) {
        InternalTransactionBean itb = tb == null ? null : TkmTextUtils.internalTransactionBeanFromJson(tb.getMessage());
        // The && chain checks the cheap fields first and runs verifySignature last, only when they
        // all hold; getFrom is checked for null before equals.
        boolean valid = itb != null && itb.getTransactionType() != null && itb.getNotBefore() != null
                && itb.getFrom() != null && itb.getFrom().equals(tb.getPublicKey()) && verifySignature(tb);
        String sith = null;
        try {
            // The hash is of the signature when there is one, else of the raw JSON (String.valueOf
            // turns a null JSON into "null"); boxes with the same signature therefore get the same
            // sith.
            sith = TkmSignUtils.Hash256(tb == null || tb.getSignature() == null ? String.valueOf(transactionJson) : tb.getSignature());
        } catch (HashEncodeException | HashAlgorithmNotFoundException | HashProviderNotFoundException ex) {
            // On a hash failure the error is logged, sith stays null and the box is still
            // returned.
            Log.logStacktrace(Level.SEVERE, ex);
        }
        // When decoding failed an empty InternalTransactionBean is put in, so a box made here
        // never has a null itb.
        return new TransactionBox(transactionJson, tb, itb == null ? new InternalTransactionBean() : itb, valid, sith);
    }
}

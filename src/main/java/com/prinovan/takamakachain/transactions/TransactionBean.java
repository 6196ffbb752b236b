package com.prinovan.takamakachain.transactions;

import com.prinovan.takamakachain.globalContext.KeyContexts;
import java.io.Serializable;

/**
 * A signed transaction: the JSON of its InternalTransactionBean (or of a block), the signer's
 * address, the base64url signature over the message's UTF-8 bytes, and the signer's cypher.
 */
public class TransactionBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String message;
    private String publicKey;
    private String signature;
    private KeyContexts.WalletCypher walletCypher;

    public TransactionBean(String message, String publicKey, String signature, KeyContexts.WalletCypher walletCypher) {
        this.message = message;
        this.publicKey = publicKey;
        this.signature = signature;
        this.walletCypher = walletCypher;
    }

    public String getMessage() {
        return message;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getSignature() {
        return signature;
    }

    public KeyContexts.WalletCypher getWalletCypher() {
        return walletCypher;
    }
}

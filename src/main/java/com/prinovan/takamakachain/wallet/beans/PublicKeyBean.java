package com.prinovan.takamakachain.wallet.beans;

import com.prinovan.takamakachain.globalContext.KeyContexts;

/**
 * The content of a .public file: the address of one key of a wallet.
 */
public class PublicKeyBean {

    private String walletName;
    private int index;
    private KeyContexts.WalletCypher walletCypher;
    private String publicKey;

    public PublicKeyBean(String walletName, int index, KeyContexts.WalletCypher walletCypher, String publicKey) {
        this.walletName = walletName;
        this.index = index;
        this.walletCypher = walletCypher;
        this.publicKey = publicKey;
    }

    /**
     * The address, base64url.
     */
    public String getPublicKey() {
        return publicKey;
    }
}

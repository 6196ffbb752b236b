package com.prinovan.takamakachain.utils.simpleWallet.panels.support;

import com.prinovan.takamakachain.globalContext.KeyContexts;
import java.util.List;

/**
 * What the new-wallet screen has gathered: the name shown to the user, the cypher, and the words
 * when the wallet is recovered instead of created.
 */
public class NewWalletBean {

    private String walletName;
    private KeyContexts.WalletCypher cypher = KeyContexts.WalletCypher.Ed25519BC;
    private List<String> words;

    public String getWalletName() {
        return walletName;
    }

    public void setWalletName(String walletName) {
        this.walletName = walletName;
    }

    public KeyContexts.WalletCypher getCypher() {
        return cypher;
    }

    public void setCypher(KeyContexts.WalletCypher cypher) {
        this.cypher = cypher;
    }

    public List<String> getWords() {
        return words;
    }

    public void setWords(List<String> words) {
        this.words = words;
    }

    /**
     * True when the wallet is made from recovery words.
     */
    public boolean isRecover() {
        return words != null;
    }
}

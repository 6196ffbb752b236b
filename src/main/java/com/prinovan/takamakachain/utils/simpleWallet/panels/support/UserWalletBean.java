package com.prinovan.takamakachain.utils.simpleWallet.panels.support;

import com.prinovan.takamakachain.globalContext.KeyContexts;
import java.io.Serializable;
import java.security.SecureRandom;

/**
 * The content of a .userWallet file in the user wallets folder (its JSON field names are these
 * field names). The internal name is also the file name: 16 random characters, the creation time
 * in milliseconds (13 digits, characters 16-29) and 11 random characters, then ".userWallet". Its
 * first 40 characters name the keystore file (name.wallet) whose whole text is encryptedWallet.
 */
public class UserWalletBean implements Serializable {

    public static final String USER_WALLET_EXTENSION = ".userWallet";
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private String internalName;
    private String walletmnemonic;
    private KeyContexts.WalletCypher cypher;
    private String encryptedWallet;

    public UserWalletBean(String internalName, String walletmnemonic, KeyContexts.WalletCypher cypher, String encryptedWallet) {
        this.internalName = internalName;
        this.walletmnemonic = walletmnemonic;
        this.cypher = cypher;
        this.encryptedWallet = encryptedWallet;
    }

    /**
     * A new internal name, made now.
     */
    public static String newInternalName() {
        return random(16) + System.currentTimeMillis() + random(11) + USER_WALLET_EXTENSION;
    }

    private static String random(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    public String getInternalName() {
        return internalName;
    }

    public String getWalletmnemonic() {
        return walletmnemonic;
    }

    public KeyContexts.WalletCypher getCypher() {
        return cypher;
    }

    public String getEncryptedWallet() {
        return encryptedWallet;
    }

    /**
     * Every field is there and the internal name has the form that the wallet list reads.
     */
    public boolean isValid() {
        return walletmnemonic != null && cypher != null && encryptedWallet != null && internalName != null
                && internalName.matches("[a-z0-9]{16}\\d{13}[a-z0-9]{11}\\" + USER_WALLET_EXTENSION);
    }
}

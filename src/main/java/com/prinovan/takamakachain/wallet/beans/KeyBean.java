package com.prinovan.takamakachain.wallet.beans;

/**
 * The secret content of a wallet file: the recovery words (joined by spaces) and the seed, in
 * hex, that the keys derive from.
 */
public class KeyBean {

    private String words;
    private String seed;

    public KeyBean(String words, String seed) {
        this.words = words;
        this.seed = seed;
    }

    public String getWords() {
        return words;
    }

    public String getSeed() {
        return seed;
    }
}

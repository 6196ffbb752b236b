package com.prinovan.takamakachain.wallet;

import com.prinovan.takamakachain.globalContext.FixedParameters;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import org.bouncycastle.crypto.digests.SHA3Digest;

/**
 * Makes the recovery words of a new wallet. A word stands for 12 bits: the 4096 words are the
 * two-syllable words consonant-vowel-consonant-vowel from 16 consonants and 4 vowels. The first
 * DATA_WORDS words are random; the last two words hold the first 24 bits of the SHA3-256 of the
 * others, so that a mistyped word is found.
 */
public class SeedGenerator {

    public static final int DATA_WORDS = 22;
    public static final int CHECKSUM_WORDS = 2;

    private static final String CONSONANTS = "bdfghjklmnprstvz";
    private static final String VOWELS = "aeio";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The word that stands for the 12-bit number.
     */
    static String word(int number) {
        return "" + CONSONANTS.charAt((number >> 8) & 15) + VOWELS.charAt((number >> 6) & 3)
                + CONSONANTS.charAt((number >> 2) & 15) + VOWELS.charAt(number & 3);
    }

    /**
     * The two checksum words of the data words.
     */
    static List<String> checksumWords(List<String> dataWords) {
        byte[] text = String.join(" ", dataWords).getBytes(FixedParameters.CHARSET);
        SHA3Digest digest = new SHA3Digest(256);
        digest.update(text, 0, text.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        int bits = ((hash[0] & 0xff) << 16) | ((hash[1] & 0xff) << 8) | (hash[2] & 0xff);
        List<String> checksum = new ArrayList<>();
        checksum.add(word(bits >> 12));
        checksum.add(word(bits & 0xfff));
        return checksum;
    }

    /**
     * New random recovery words, the two checksum words last.
     */
    public static List<String> generateWords() {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < DATA_WORDS; i++) {
            words.add(word(RANDOM.nextInt(4096)));
        }
        words.addAll(checksumWords(words));
        return words;
    }
}

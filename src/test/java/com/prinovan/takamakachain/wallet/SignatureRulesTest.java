/*
 * Tests the signing and checking rules for transactions, recovery words and password-protected
 * wallet files, along with their failure paths. Before each test, a fresh temporary data folder is
 * set through a system property, and only then are the project files initialised. After each test
 * the property is cleared. Most checks sign a real payment, rebuild its bean with one part swapped
 * (message, public key, signature or cypher), and expect verifyTransactionIntegrity to report it
 * invalid.
 */
package com.prinovan.takamakachain.wallet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.transactions.BuilderITB;
import com.prinovan.takamakachain.transactions.InternalTransactionBean;
import com.prinovan.takamakachain.transactions.TransactionBean;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTK;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the signatures, the recovery words and the wallet files rest on, and their error
 * paths.
 */
class SignatureRulesTest {

    /**
     * Shared password for every wallet created here; the wrong-password checks depend on it
     * differing from "Wrong-Password1".
     */
    private static final String PASSWORD = "Password123";

    /**
     * The field is per instance, so JUnit gives each test its own empty directory, and wallet
     * names such as "alice" never collide across tests.
     */
    @TempDir
    Path data;

    @BeforeEach
    void useTemporaryDataFolder() throws Exception {
        // The property must be set before initProjectFiles, or the project folders would be
        // created outside the temporary directory.
        System.setProperty(FileHelper.DATA_FOLDER_PROPERTY, data.toString());
        FileHelper.initProjectFiles();
    }

    @AfterEach
    void clearSetting() {
        // Clearing the property stops later tests in the same JVM from pointing at a folder JUnit
        // has already deleted.
        System.clearProperty(FileHelper.DATA_FOLDER_PROPERTY);
    }

    /**
     * Builds a 5-unit payment and signs it with the signer's key at index 0. Sender and recipient
     * are passed in, so a caller can name a sender whose key is not the signer's.
     */
    private static String payment(InstanceWalletKeystoreInterface signer, String from, String to) throws Exception {
        InternalTransactionBean itb = BuilderITB.pay(from, to, TkmTK.unitTK(5), BigInteger.ZERO, "rules");
        return TkmTextUtils.toJson(TkmWallet.createGenericTransaction(itb, signer, 0));
    }

    /**
     * Rebuilt beans are turned back into JSON so they go through the same parse-and-verify path as
     * a received transaction.
     */
    private static TransactionBox box(TransactionBean tb) {
        return TkmWallet.verifyTransactionIntegrity(TkmTextUtils.toJson(tb));
    }

    /**
     * Checks that a valid signature stops verifying once either the signed message or the
     * signature itself changes.
     */
    @Test
    void alteredMessageOrSignatureIsInvalid() throws Exception {
        InstanceWalletKeystoreInterface alice = new InstanceWalletKeyStoreBCED25519("alice", PASSWORD);
        String json = payment(alice, alice.getPublicKeyAtIndexURL64(0), alice.getPublicKeyAtIndexURL64(1));
        TransactionBean tb = TkmTextUtils.transactionBeanFromJson(json);
        assertTrue(TkmWallet.verifyTransactionIntegrity(json).isValid());

        // This relies on 5 units appearing as greenValue 5000000000 in the message. The inequality
        // check on the next line proves the replace really changed the text, so the failure below
        // is caused by the higher amount.
        String richer = tb.getMessage().replace("\"greenValue\":5000000000", "\"greenValue\":9000000000");
        assertNotEquals(tb.getMessage(), richer);
        assertFalse(box(new TransactionBean(richer, tb.getPublicKey(), tb.getSignature(), tb.getWalletCypher())).isValid());

        // a signature of the same key over another payment
        String otherSignature = TkmTextUtils.transactionBeanFromJson(payment(alice, alice.getPublicKeyAtIndexURL64(0), alice.getPublicKeyAtIndexURL64(2))).getSignature();
        // The second signature is from the same key but over a payment to index 2, which shows a
        // signature is bound to its exact message and not only to the key.
        assertFalse(box(new TransactionBean(tb.getMessage(), tb.getPublicKey(), otherSignature, tb.getWalletCypher())).isValid());
    }

    /**
     * Covers the mismatches between the sender, the key and the signature.
     */
    @Test
    void senderMustBeTheSignerAndTheKeyMustMatchTheSignature() throws Exception {
        InstanceWalletKeystoreInterface alice = new InstanceWalletKeyStoreBCED25519("alice", PASSWORD);
        InstanceWalletKeystoreInterface bob = new InstanceWalletKeyStoreBCED25519("bob", PASSWORD);
        String aliceKey = alice.getPublicKeyAtIndexURL64(0);
        String bobKey = bob.getPublicKeyAtIndexURL64(0);

        // bob signs a payment from alice: a good signature, but not the sender's
        TransactionBox notTheSender = TkmWallet.verifyTransactionIntegrity(payment(bob, aliceKey, bobKey));
        // Bob's signature is genuine for his own key, but the message names Alice as sender, so
        // the box must be invalid.
        assertFalse(notTheSender.isValid());

        // alice's signature presented as bob's key, with bob as sender
        TransactionBean signedByAlice = TkmTextUtils.transactionBeanFromJson(payment(alice, aliceKey, bobKey));
        // Only the from field is rewritten; the signature is still Alice's over the original text,
        // so neither the message nor the key matches it.
        String bobAsSender = signedByAlice.getMessage().replace("\"from\":\"" + aliceKey + "\"", "\"from\":\"" + bobKey + "\"");
        assertFalse(box(new TransactionBean(bobAsSender, bobKey, signedByAlice.getSignature(), signedByAlice.getWalletCypher())).isValid());

        // another key of the same wallet does not verify index 0's signature
        String index1 = alice.getPublicKeyAtIndexURL64(1);
        String index1AsSender = signedByAlice.getMessage().replace("\"from\":\"" + aliceKey + "\"", "\"from\":\"" + index1 + "\"");
        // Each index yields its own key pair, so index 1's public key cannot verify what index 0
        // signed.
        assertFalse(box(new TransactionBean(index1AsSender, index1, signedByAlice.getSignature(), signedByAlice.getWalletCypher())).isValid());

        // the right key under the wrong cypher
        assertFalse(box(new TransactionBean(signedByAlice.getMessage(), aliceKey, signedByAlice.getSignature(), KeyContexts.WalletCypher.BCQTESLA_PS_1)).isValid());
    }

    @Test
    void badJsonGivesAnInvalidBoxNeverNull() {
        // The inputs run from null, empty and non-JSON text, through wrong JSON shapes, a message
        // that is not a string or not JSON, and fields of the wrong type, to an unknown cypher
        // name, undecodable key and signature text, and well-formed fields under a cypher they do
        // not fit.
        String[] bad = {null, "", "not json", "{", "{}", "[1,2]", "42", "{\"message\":{}}",
            "{\"message\":\"not json\"}",
            "{\"message\":\"{\\\"notBefore\\\":{}}\"}",
            "{\"message\":\"{\\\"greenValue\\\":\\\"many\\\"}\"}",
            "{\"walletCypher\":\"NONE\",\"message\":\"{}\"}",
            "{\"publicKey\":\"%%\",\"signature\":\"!!\",\"walletCypher\":\"Ed25519BC\",\"message\":\"{\\\"from\\\":\\\"%%\\\",\\\"transactionType\\\":\\\"PAY\\\",\\\"notBefore\\\":1}\"}",
            "{\"publicKey\":\"AAAA\",\"signature\":\"AAAA\",\"walletCypher\":\"BCQTESLA_PS_1\",\"message\":\"{\\\"from\\\":\\\"AAAA\\\",\\\"transactionType\\\":\\\"PAY\\\",\\\"notBefore\\\":1}\"}"};
        for (String json : bad) {
            // Verification must turn every one of these failures into a box rather than throw.
            TransactionBox box = TkmWallet.verifyTransactionIntegrity(json);
            assertNotNull(box, json);
            assertFalse(box.isValid(), json);
            // Even a refused box must carry a non-null sith value.
            assertNotNull(box.sith(), json);
        }
    }

    /**
     * The last two words are checksum words: changing either or both, a word that is no
     * recovery word, or a missing word, is found.
     */
    @Test
    void alteredOrMalformedRecoveryWordsAreRefused() {
        // A fresh list must pass first, so each refusal below is caused only by the alteration
        // made.
        List<String> words = SeedGenerator.generateWords();
        assertTrue(WalletHelper.verifyWordsIntegrity(words));
        int last = words.size() - 1;
        // The positions tried are the last word, the second-to-last word, both of them, and the
        // first word.
        for (int[] positions : new int[][]{{last}, {last - 1}, {last, last - 1}, {0}}) {
            List<String> altered = new ArrayList<>(words);
            for (int p : positions) {
                // otherWord always returns a word from the list that differs from the one it
                // replaces, so each case tests a valid but wrong word.
                altered.set(p, otherWord(words.get(p)));
            }
            assertFalse(WalletHelper.verifyWordsIntegrity(altered), Arrays.toString(positions));
        }
        List<String> unknownWord = new ArrayList<>(words);
        unknownWord.set(3, "xyzzy");
        assertFalse(WalletHelper.verifyWordsIntegrity(unknownWord));
        // Dropping the final word tests a list that is one word short.
        assertFalse(WalletHelper.verifyWordsIntegrity(words.subList(0, last)));
        assertFalse(WalletHelper.verifyWordsIntegrity(null));
    }

    /**
     * Returns word 1 only when the input equals word 0, and word 0 otherwise.
     */
    private static String otherWord(String word) {
        return SeedGenerator.word(0).equals(word) ? SeedGenerator.word(1) : SeedGenerator.word(0);
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        // Creates locked.wallet in the default wallet directory; the three calls below reopen that
        // same file with a bad password.
        new InstanceWalletKeyStoreBCED25519("locked", PASSWORD);
        assertThrows(UnlockWalletException.class, () -> new InstanceWalletKeyStoreBCED25519("locked", "Wrong-Password1"));
        assertThrows(UnlockWalletException.class, () -> WalletHelper.readKeyFile(FileHelper.getDefaultWalletDirectoryPath().resolve("locked.wallet"), "Wrong-Password1"));
        assertThrows(UnlockWalletException.class, () -> WalletHelper.getRecoveryWords("locked", "Wrong-Password1"));
        // With the right password, reading the key file and asking for the recovery words give the
        // same list.
        assertEquals(WalletHelper.readKeyFile(FileHelper.getDefaultWalletDirectoryPath().resolve("locked.wallet"), PASSWORD).getWords(),
                WalletHelper.getRecoveryWords("locked", PASSWORD));
    }

    /**
     * The keys derive from the words alone: two wallets of the same words, each under its own
     * password, give the same keys in both cyphers; other words give other keys.
     */
    @Test
    void sameWordsGiveSameKeysForBothCyphers() throws Exception {
        List<String> words = SeedGenerator.generateWords();
        List<String> otherWords = SeedGenerator.generateWords();
        Path dir = FileHelper.getDefaultWalletDirectoryPath();
        // The same checks run for each of the two cyphers.
        for (KeyContexts.WalletCypher cypher : new KeyContexts.WalletCypher[]{KeyContexts.WalletCypher.Ed25519BC, KeyContexts.WalletCypher.BCQTESLA_PS_1}) {
            // Files are named from the cypher plus A, B or C. open passes the same name without
            // the .wallet suffix.
            WalletHelper.importKeyFromWords(words, dir, cypher + "A.wallet", cypher, PASSWORD);
            WalletHelper.importKeyFromWords(words, dir, cypher + "B.wallet", cypher, "Another-Password2");
            WalletHelper.importKeyFromWords(otherWords, dir, cypher + "C.wallet", cypher, PASSWORD);
            InstanceWalletKeystoreInterface a = open(cypher, cypher + "A", PASSWORD);
            InstanceWalletKeystoreInterface b = open(cypher, cypher + "B", "Another-Password2");
            InstanceWalletKeystoreInterface c = open(cypher, cypher + "C", PASSWORD);
            // Checks indices 0 and 1: the same words under different passwords give equal keys,
            // and different words give different keys.
            for (int i = 0; i < 2; i++) {
                assertEquals(a.getPublicKeyAtIndexURL64(i), b.getPublicKeyAtIndexURL64(i), cypher + " key " + i);
                assertNotEquals(a.getPublicKeyAtIndexURL64(i), c.getPublicKeyAtIndexURL64(i), cypher + " key " + i);
            }
            // Within one wallet, different indices must still give distinct keys.
            assertNotEquals(a.getPublicKeyAtIndexURL64(0), a.getPublicKeyAtIndexURL64(1));
        }
    }

    /**
     * Any cypher other than Ed25519BC opens with the qTESLA keystore class.
     */
    private static InstanceWalletKeystoreInterface open(KeyContexts.WalletCypher cypher, String name, String password) throws UnlockWalletException {
        return cypher == KeyContexts.WalletCypher.Ed25519BC
                ? new InstanceWalletKeyStoreBCED25519(name, password)
                : new InstanceWalletKeyStoreBCQTESLAPSSC1(name, password);
    }

    /**
     * Repeats the message-tampering and cypher-label checks for a qTESLA wallet.
     */
    @Test
    void qteslaSignatureVerifiesAndAlteredOneDoesNot() throws Exception {
        InstanceWalletKeystoreInterface carol = new InstanceWalletKeyStoreBCQTESLAPSSC1("carol", PASSWORD);
        String json = payment(carol, carol.getPublicKeyAtIndexURL64(0), carol.getPublicKeyAtIndexURL64(1));
        TransactionBox box = TkmWallet.verifyTransactionIntegrity(json);
        assertTrue(box.isValid());
        // The bean records the cypher of the keystore class that signed it.
        assertEquals(KeyContexts.WalletCypher.BCQTESLA_PS_1, box.getTb().getWalletCypher());

        TransactionBean tb = box.getTb();
        // The memo "rules" is in the signed message, so changing one letter must break the
        // signature.
        String altered = tb.getMessage().replace("rules", "rulez");
        assertFalse(box(new TransactionBean(altered, tb.getPublicKey(), tb.getSignature(), tb.getWalletCypher())).isValid());
        // the same signature labelled Ed25519
        assertFalse(box(new TransactionBean(tb.getMessage(), tb.getPublicKey(), tb.getSignature(), KeyContexts.WalletCypher.Ed25519BC)).isValid());
    }
}

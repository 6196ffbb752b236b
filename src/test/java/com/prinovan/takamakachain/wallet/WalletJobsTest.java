/*
 * Runs the wallet check programs and wallet helpers against a fresh temporary data folder for each
 * test. Before each test the data-folder system property is pointed at the JUnit temp directory
 * and the project files are created there. After each test the property is cleared. The printed
 * helper captures what a program writes to System.out, and tests search that text or parse signed
 * transactions out of it. The other tests restore wallets from their words and check keys, types,
 * amounts, senders and receivers.
 */
package com.prinovan.takamakachain.wallet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinovan.takamakachain.api.RestHelper;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.main.TestJson;
import com.prinovan.takamakachain.main.TestTKMWallet;
import com.prinovan.takamakachain.main.TestWallets;
import com.prinovan.takamakachain.main.TestZero;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTK;
import com.prinovan.takamakachain.wallet.beans.KeyBean;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wallet jobs of the check programs in main/, run as their users run them, on a temporary
 * data folder.
 */
class WalletJobsTest {

    /**
     * Used both to create each password-protected wallet and to reopen it, so reopening by name
     * and password yields the same keys.
     */
    private static final String PASSWORD = "Password123";

    @TempDir
    Path data;

    @BeforeEach
    void useTemporaryDataFolder() throws Exception {
        // The property must be set before initProjectFiles, so the folders are created under the
        // temp directory rather than the default location.
        System.setProperty(FileHelper.DATA_FOLDER_PROPERTY, data.toString());
        FileHelper.initProjectFiles();
    }

    @AfterEach
    void clearSetting() {
        // Without this, later tests would still see the path of a temp directory that JUnit has
        // already deleted.
        System.clearProperty(FileHelper.DATA_FOLDER_PROPERTY);
    }

    /**
     * Unlike Runnable, this lets the lambdas passed to printed call main methods that throw
     * checked exceptions.
     */
    private interface Job {

        void run() throws Exception;
    }

    /**
     * What the job prints.
     */
    private static String printed(Job job) throws Exception {
        // The original stream is kept so the finally block can restore it even when the job
        // throws; otherwise all later output would go into a discarded buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, and the same UTF-8 charset is used for writing and for the toString
        // below, so the captured text decodes exactly as printed.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            job.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    void testZeroMakesAndVerifiesTheQteslaCertificateAndPrintsTheTime() throws Exception {
        String out = printed(() -> TestZero.main(new String[0]));
        assertTrue(out.contains("signature algorithm: 1.3.6.1.4.1.22554.2.4.11"), out);
        assertTrue(out.contains("signature verified: true"), out);
        // (?s) lets . match line breaks, so the time line may sit anywhere in multi-line output,
        // and \d+ needs at least one digit after it.
        assertTrue(out.matches("(?s).*x509 test time: \\d+.*"), out);
    }

    /**
     * TestTKMWallet's checks 1 and 5 to 12 on a few keys: the words of a fresh wallet restore a
     * wallet with the same seed and the same keys, for both cyphers, and the public key files
     * give back the key at index 0.
     */
    @Test
    void restoredWalletsAndPublicKeyFilesGiveTheSameKeys() throws Exception {
        assertTrue(WalletHelper.verifyWordsIntegrity(SeedGenerator.generateWords()));
        Path walletDir = FileHelper.getDefaultWalletDirectoryPath();

        InstanceWalletKeystoreInterface ed = new InstanceWalletKeyStoreBCED25519("W", PASSWORD);
        KeyBean kb = WalletHelper.readKeyFile(walletDir.resolve("W.wallet"), PASSWORD);
        // The stored words are space-separated, so splitting on " " gives back the word list that
        // the import expects.
        WalletHelper.importKeyFromWords(Arrays.asList(kb.getWords().split(" ")), walletDir, "WRestored.wallet", KeyContexts.WalletCypher.Ed25519BC, PASSWORD);
        KeyBean restored = WalletHelper.readKeyFile(walletDir.resolve("WRestored.wallet"), PASSWORD);
        assertEquals(kb.getWords(), restored.getWords());
        assertEquals(kb.getSeed(), restored.getSeed());
        InstanceWalletKeystoreInterface edRestored = new InstanceWalletKeyStoreBCED25519("WRestored", PASSWORD);
        // Compares the 21 Ed25519 keys at indexes 0 to 20; the qTESLA loop below compares only the
        // four keys at indexes 0 to 3.
        for (int i = 0; i <= 20; i++) {
            assertEquals(ed.getPublicKeyAtIndexURL64(i), edRestored.getPublicKeyAtIndexURL64(i), "key " + i);
        }

        InstanceWalletKeystoreInterface qt = new InstanceWalletKeyStoreBCQTESLAPSSC1("WQT", PASSWORD);
        kb = WalletHelper.readKeyFile(walletDir.resolve("WQT.wallet"), PASSWORD);
        WalletHelper.importKeyFromWords(Arrays.asList(kb.getWords().split(" ")), walletDir, "WQTRestored.wallet", KeyContexts.WalletCypher.BCQTESLA_PS_1, PASSWORD);
        restored = WalletHelper.readKeyFile(walletDir.resolve("WQTRestored.wallet"), PASSWORD);
        assertEquals(kb.getWords(), restored.getWords());
        assertEquals(kb.getSeed(), restored.getSeed());
        InstanceWalletKeystoreInterface qtRestored = new InstanceWalletKeyStoreBCQTESLAPSSC1("WQTRestored", PASSWORD);
        for (int i = 0; i <= 3; i++) {
            assertEquals(qt.getPublicKeyAtIndexURL64(i), qtRestored.getPublicKeyAtIndexURL64(i), "key " + i);
        }

        // Writes the index-0 public key to a file named after the wallet; readPublicKey finds it
        // by that name alone.
        WalletHelper.writePublicKey("W", PASSWORD, 0, KeyContexts.WalletCypher.Ed25519BC);
        assertEquals(ed.getPublicKeyAtIndexURL64(0), WalletHelper.readPublicKey("W").getPublicKey());
        WalletHelper.writePublicKey("WQT", PASSWORD, 0, KeyContexts.WalletCypher.BCQTESLA_PS_1);
        assertEquals(qt.getPublicKeyAtIndexURL64(0), WalletHelper.readPublicKey("WQT").getPublicKey());

        // the ephemeral wallet is written under its bare name and read back with the same keys
        InstanceWalletKeystoreInterface ephemeral = new InstanceWalletKeyStoreBCQTESLAPSSC1("E", 1024);
        // The ephemeral file has no .wallet suffix and lives in the ephemeral directory;
        // constructing with the same name and number reopens it.
        assertTrue(Files.exists(FileHelper.getEphemeralWalletDirectoryPath().resolve("E")));
        assertEquals(ephemeral.getPublicKeyAtIndexURL64(0), new InstanceWalletKeyStoreBCQTESLAPSSC1("E", 1024).getPublicKeyAtIndexURL64(0));
    }

    @Test
    void testTkmWalletPrintsTheEphemeralWalletCheck() throws Exception {
        String out = printed(() -> TestTKMWallet.main(new String[0]));
        assertTrue(out.contains("9. Test write and read ephemeral wallet:\t\t\t\t\ttrue"), out);
    }

    @Test
    void testJsonPrintsOneSignedPaymentThatVerifies() throws Exception {
        String out = printed(() -> TestJson.main(new String[0]));
        // Only lines beginning with "{" are taken as JSON, and exactly one such line must appear
        // among the program's other output.
        List<String> lines = out.lines().filter(line -> line.startsWith("{")).toList();
        assertEquals(1, lines.size(), out);
        TransactionBox box = TkmWallet.verifyTransactionIntegrity(lines.get(0));
        assertTrue(box.isValid(), lines.get(0));
        assertEquals(KeyContexts.TransactionType.PAY, box.type());
        assertEquals(TkmTK.unitTK(1000), box.greenValue());
        assertEquals(new InstanceWalletKeyStoreBCED25519("TestJsonWallet1", PASSWORD).getPublicKeyAtIndexURL64(0), box.from());
        assertEquals(new InstanceWalletKeyStoreBCED25519("TestJsonWallet2", PASSWORD).getPublicKeyAtIndexURL64(0), box.to());
    }

    /**
     * The tx= file that TestWallets writes, read as the node's /transaction reads a POST body:
     * form parameters, hex, then the integrity check.
     */
    @Test
    void testWalletsWritesATransactionBodyThatTheNodeAccepts() throws Exception {
        TestWallets.main(new String[0]);
        String body = Files.readString(data.resolve("test.txt"), StandardCharsets.UTF_8);
        String tx = RestHelper.postRequestParameters(body).get("tx");
        // Same decoding order as the node: the form parameter tx, then the hex decoded to UTF-8
        // JSON, then the integrity check.
        TransactionBox box = TkmWallet.verifyTransactionIntegrity(new String(Hex.decode(tx), StandardCharsets.UTF_8));
        assertTrue(box.isValid());
        assertEquals(KeyContexts.TransactionType.PAY, box.type());
        assertEquals(KeyContexts.WalletCypher.BCQTESLA_PS_1, box.getTb().getWalletCypher());
        assertEquals(TkmTK.unitTK(5), box.greenValue());
        // These wallets are opened with the constructor that takes no password, as the wallets
        // TestWallets used to sign were.
        assertEquals(new InstanceWalletKeyStoreBCQTESLAPSSC1("WalletQTGreen1").getPublicKeyAtIndexURL64(0), box.from());
        assertEquals(new InstanceWalletKeyStoreBCQTESLAPSSC1("WalletQTGreen2").getPublicKeyAtIndexURL64(0), box.to());
    }
}

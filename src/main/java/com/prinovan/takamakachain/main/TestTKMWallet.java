/*
 * Runs a console self-check of wallet handling and prints true or false for each numbered check.
 * It first clears the cache folder and the chain directory, and deletes any wallet or public-key
 * files left by an earlier run, so the checks below work on files made in this run. Seed-word
 * integrity checks come first. Then, for ED25519 and for qTESLA, it creates a wallet, restores a
 * copy from its stored words, and compares seeds, words and derived public keys. Last it
 * round-trips public-key files and an ephemeral wallet.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashAlgorithmNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashEncodeException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashProviderNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.TransactionNotYetImplementedException;
import com.prinovan.takamakachain.exceptions.wallet.InvalidWalletIndexException;
import com.prinovan.takamakachain.exceptions.wallet.PublicKeySerializzationException;
import com.prinovan.takamakachain.exceptions.wallet.TransactionCanNotBeCreatedException;
import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.exceptions.wallet.WalletException;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCED25519;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCQTESLAPSSC1;
import com.prinovan.takamakachain.wallet.SeedGenerator;
import com.prinovan.takamakachain.wallet.WalletHelper;
import com.prinovan.takamakachain.wallet.beans.KeyBean;
import com.prinovan.takamakachain.wallet.beans.PublicKeyBean;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.NoSuchPaddingException;

/**
 * All checks run in main in a fixed order, and later checks reuse the wallet objects and files
 * made by earlier ones, so a single check cannot be run on its own.
 */
public class TestTKMWallet {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws IOException, TransactionCanNotBeCreatedException, TransactionNotYetImplementedException, InvalidWalletIndexException, PublicKeySerializzationException, UnlockWalletException, WalletException, NoSuchAlgorithmException, HashEncodeException, HashAlgorithmNotFoundException, HashProviderNotFoundException {
        // Project folders are set up before any of the path getters below are used.
        FileHelper.initProjectFiles();

        // Clearing the transaction cache and chain data keeps state from earlier runs out of this
        // one.
        FileHelper.deleteFolderContent(Paths.get(FileHelper.getDefaultApplicationDirectoryPath().toString(), "tbox_cache_folder").toFile());
        FileHelper.deleteFolderContent(FileHelper.getChainDirectory().toFile());
        System.out.println("Cleaning test wallett..");
        // Each leftover file is deleted only if it exists, so a first run with none of these files
        // does not fail here.
        if (FileHelper.fileExists(Paths.get(FileHelper.getDefaultWalletDirectoryPath().toString(), "TestTkmWallet.wallet"))) {
            FileHelper.delete(Paths.get(FileHelper.getDefaultWalletDirectoryPath().toString(), "TestTkmWallet.wallet"));
        }
        if (FileHelper.fileExists(Paths.get(FileHelper.getDefaultWalletDirectoryPath().toString(), "TestTkmWalletQT.wallet"))) {
            FileHelper.delete(Paths.get(FileHelper.getDefaultWalletDirectoryPath().toString(), "TestTkmWalletQT.wallet"));
        }
        if (FileHelper.fileExists(Paths.get(FileHelper.getDefaultWalletDirectoryPath().toString(), "TestTkmWalletRestored.wallet"))) {
            FileHelper.delete(Paths.get(FileHelper.getDefaultWalletDirectoryPath().toString(), "TestTkmWalletRestored.wallet"));
        }
        if (FileHelper.fileExists(Paths.get(FileHelper.getDefaultWalletDirectoryPath().toString(), "TestTkmWalletRestoredQT.wallet"))) {
            FileHelper.delete(Paths.get(FileHelper.getDefaultWalletDirectoryPath().toString(), "TestTkmWalletRestoredQT.wallet"));
        }
        if (FileHelper.fileExists(Paths.get(FileHelper.getPublicKeyDirectoryPath().toString(), "TestTkmWallet.public"))) {
            FileHelper.delete(Paths.get(FileHelper.getPublicKeyDirectoryPath().toString(), "TestTkmWallet.public"));
        }
        if (FileHelper.fileExists(Paths.get(FileHelper.getPublicKeyDirectoryPath().toString(), "TestTkmWalletQT.public"))) {
            FileHelper.delete(Paths.get(FileHelper.getPublicKeyDirectoryPath().toString(), "TestTkmWalletQT.public"));
        }

        System.out.println("*----------------------------------------------------------------------------------------*");
        System.out.println("| TEST SeedGenerator                                                                     |");
        System.out.println("*----------------------------------------------------------------------------------------*");
//Test 1
        System.out.print("1. Test seed generator integrity:\t\t\t\t\t\t");
        // A freshly generated word list should pass the integrity check, so the expected output is
        // true.
        List<String> words = SeedGenerator.generateWords();
        System.out.println(WalletHelper.verifyWordsIntegrity(words));
//Test 2
        System.out.print("2. Test seed generator integrity error detection with both wrong words:\t\t");
        // The last two words are replaced by the words at the same positions in a second,
        // independent list. The check is expected to reject the result, and the negation prints
        // true when it does.
        words = SeedGenerator.generateWords();
        List<String> words2 = SeedGenerator.generateWords();
        words.set(words.size() - 1, words2.get(words2.size() - 1));
        words.set(words.size() - 2, words2.get(words2.size() - 2));
        System.out.println(!WalletHelper.verifyWordsIntegrity(words));
//Test 3
        System.out.print("3. Test seed generator integrity error detection with 1st wrong word:\t\t");
        words = SeedGenerator.generateWords();
        words2 = SeedGenerator.generateWords();
        // Only the final word is replaced here, and the next check replaces only the
        // second-to-last, so each tail position is tested on its own.
        words.set(words.size() - 1, words2.get(words2.size() - 1));
        System.out.println(!WalletHelper.verifyWordsIntegrity(words));
//Test 4
        System.out.print("4. Test seed generator integrity error detection with 2st wrong word:\t\t");
        words = SeedGenerator.generateWords();
        words2 = SeedGenerator.generateWords();
        words.set(words.size() - 2, words2.get(words2.size() - 2));
        System.out.println(!WalletHelper.verifyWordsIntegrity(words));
        System.out.println();

        System.out.println("*----------------------------------------------------------------------------------------*");
        System.out.println("| TEST ED25519                                                                           |");
        System.out.println("*----------------------------------------------------------------------------------------*");

        //Test 5
        System.out.print("5. Test read and restore wallet seed:\t\t\t\t\t\t");
        // The test relies on this constructor leaving TestTkmWallet.wallet in the default wallet
        // directory under this password, because the next step reads that file back.
        InstanceWalletKeyStoreBCED25519 wallet = new InstanceWalletKeyStoreBCED25519("TestTkmWallet", "Password123");
        try {
            KeyBean kb;
            String w;
            String s;
            kb = WalletHelper.readKeyFile(Paths.get(FileHelper.getDefaultWalletDirectoryPath().toString(), "TestTkmWallet.wallet"), "Password123");
            w = kb.getWords();
            s = kb.getSeed();

            // The words come back as one space-separated string, so splitting on a single space
            // rebuilds the list. The restored key is written to a new file so the original stays
            // available for comparison.
            WalletHelper.importKeyFromWords(Arrays.asList(kb.getWords().split(" ")), FileHelper.getDefaultWalletDirectoryPath(), "TestTkmWalletRestored.wallet", KeyContexts.WalletCypher.Ed25519BC, "Password123");
            kb = WalletHelper.readKeyFile(Paths.get(FileHelper.getDefaultWalletDirectoryPath().toString(), "TestTkmWalletRestored.wallet"), "Password123");
            String rw = kb.getWords();
            String rs = kb.getSeed();

            // Passes only if both the seed and the word string read from the restored file equal
            // the ones read from the original.
            System.out.println(rs.equals(s) && rw.equals(w));
        } catch (FileNotFoundException | NoSuchProviderException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException ex) {
            // On any of these exceptions the failure is logged, false is printed and the run goes
            // on; other checked exceptions leave main through its throws clause.
            Logger.getLogger(TestTKMWallet.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println(false);
        }
        //Test 6
        InstanceWalletKeyStoreBCED25519 walletRestored = new InstanceWalletKeyStoreBCED25519("TestTkmWalletRestored", "Password123");
        // Index 0 is compared first, then the loop covers 1 through 1000, so 1001 indices in all.
        // Once a pair differs, && short-circuits and no further keys are derived.
        boolean test6 = wallet.getPublicKeyAtIndexURL64(0).equals(walletRestored.getPublicKeyAtIndexURL64(0));
        for (int i = 1; i <= 1000; i++) {
            test6 = test6 && wallet.getPublicKeyAtIndexURL64(i).equals(walletRestored.getPublicKeyAtIndexURL64(i));
        }
        System.out.println("6. Test if first 1000 public key match:\t\t\t\t\t\t" + test6);
        System.out.println();

        System.out.println("*----------------------------------------------------------------------------------------*");
        System.out.println("| TEST QTesla                                                                            |");
        System.out.println("*----------------------------------------------------------------------------------------*");

        //Test 7
        System.out.print("7. Test read and restore wallet seed:\t\t\t\t\t\t");
        // Same flow as the ED25519 check, using the qTESLA key store and the BCQTESLA_PS_1 cypher
        // for the restore.
        InstanceWalletKeyStoreBCQTESLAPSSC1 walletQT = new InstanceWalletKeyStoreBCQTESLAPSSC1("TestTkmWalletQT", "Password123");
        try {
            KeyBean kb;
            String w;
            String s;
            kb = WalletHelper.readKeyFile(Paths.get(FileHelper.getDefaultWalletDirectoryPath().toString(), "TestTkmWalletQT.wallet"), "Password123");
            w = kb.getWords();
            s = kb.getSeed();

            WalletHelper.importKeyFromWords(Arrays.asList(kb.getWords().split(" ")), FileHelper.getDefaultWalletDirectoryPath(), "TestTkmWalletRestoredQT.wallet", KeyContexts.WalletCypher.BCQTESLA_PS_1, "Password123");
            kb = WalletHelper.readKeyFile(Paths.get(FileHelper.getDefaultWalletDirectoryPath().toString(), "TestTkmWalletRestoredQT.wallet"), "Password123");
            String rw = kb.getWords();
            String rs = kb.getSeed();

            System.out.println(rs.equals(s) && rw.equals(w));
        } catch (FileNotFoundException | NoSuchProviderException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException ex) {
            Logger.getLogger(TestTKMWallet.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println(false);
        }
        //Test 8
        InstanceWalletKeyStoreBCQTESLAPSSC1 walletRestoredQT = new InstanceWalletKeyStoreBCQTESLAPSSC1("TestTkmWalletRestoredQT", "Password123");
        // Same comparison over indices 0 through 1000, here for the original and restored qTESLA
        // wallets.
        boolean test8 = walletQT.getPublicKeyAtIndexURL64(0).equals(walletRestoredQT.getPublicKeyAtIndexURL64(0));
        for (int i = 1; i <= 1000; i++) {
            test8 = test8 && walletQT.getPublicKeyAtIndexURL64(i).equals(walletRestoredQT.getPublicKeyAtIndexURL64(i));
        }
        System.out.println("8. Test if first 1000 public key match:\t\t\t\t\t\t" + test8);
        System.out.println();

        System.out.println("*----------------------------------------------------------------------------------------*");
        System.out.println("| TEST Ephemeral Wallets                                                                 |");
        System.out.println("*----------------------------------------------------------------------------------------*");


        // The ephemeral file is removed first, so the first instance below cannot open a file left
        // from before.
        if (FileHelper.fileExists(Paths.get(FileHelper.getEphemeralWalletDirectoryPath().toString(), "TestTkmWalletQTT9"))) {
            FileHelper.delete(Paths.get(FileHelper.getEphemeralWalletDirectoryPath().toString(), "TestTkmWalletQTT9"));
        }

        // Writes the index-0 public key of TestTkmWallet to its public-key file, then reads it
        // back by wallet name. The check passes when it equals the key the live wallet object
        // derives at index 0.
        WalletHelper.writePublicKey("TestTkmWallet", "Password123", 0, KeyContexts.WalletCypher.Ed25519BC);
        PublicKeyBean publicKeyT11 = WalletHelper.readPublicKey("TestTkmWallet");
        boolean test11 = wallet.getPublicKeyAtIndexURL64(0).equals(publicKeyT11.getPublicKey());
        System.out.println("11. Test write and read publickey:\t\t\t\t\t\t" + test11);
        WalletHelper.writePublicKey("TestTkmWalletQT", "Password123", 0, KeyContexts.WalletCypher.BCQTESLA_PS_1);
        PublicKeyBean publicKeyT12 = WalletHelper.readPublicKey("TestTkmWalletQT");
        boolean test12 = walletQT.getPublicKeyAtIndexURL64(0).equals(publicKeyT12.getPublicKey());
        System.out.println("12. Test write and read publickey:\t\t\t\t\t\t" + test12);

        // Two instances are built over the same ephemeral name. The check passes only if the
        // second yields the same index-0 key as the first.
        InstanceWalletKeyStoreBCQTESLAPSSC1 writeQTT9
                = new InstanceWalletKeyStoreBCQTESLAPSSC1("TestTkmWalletQTT9", 1024);
        InstanceWalletKeyStoreBCQTESLAPSSC1 readQTT9
                = new InstanceWalletKeyStoreBCQTESLAPSSC1("TestTkmWalletQTT9", 1024);

        boolean test9 = writeQTT9.getPublicKeyAtIndexURL64(0).equals(readQTT9.getPublicKeyAtIndexURL64(0));
        System.out.println("9. Test write and read ephemeral wallet:\t\t\t\t\t" + test9);

        // Removes this ephemeral wallet file if it exists. The other files made by this run stay
        // in place until the next run's cleanup.
        if (FileHelper.fileExists(Paths.get(FileHelper.getEphemeralWalletDirectoryPath().toString(), "TestTkmWalletT10.wallet"))) {
            FileHelper.delete(Paths.get(FileHelper.getEphemeralWalletDirectoryPath().toString(), "TestTkmWalletT10.wallet"));
        }

    }
}

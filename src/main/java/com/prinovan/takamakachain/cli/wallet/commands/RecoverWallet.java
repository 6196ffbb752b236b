/*
 * Makes a new wallet file from recovery words typed on one line, under a name that must not be
 * taken yet. The words are checked before a password is asked for. The new file always uses the
 * Ed25519 cipher, and the user then has to switch to it and unlock it.
 */
package com.prinovan.takamakachain.cli.wallet.commands;

import com.prinovan.takamakachain.cli.Command;
import com.prinovan.takamakachain.cli.ShellWallet;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.wallet.WalletHelper;
import java.util.ArrayList;
import java.util.Arrays;

public class RecoverWallet implements Command {

    @Override
    public void run(String[] args) {
        ShellWallet shell = ShellWallet.getInstance();
        String name = args[0];
        // Refuses an existing name, so recovery never overwrites a wallet file.
        if (FileHelper.fileExists(FileHelper.getDefaultWalletDirectoryPath().resolve(name + DefaultInitParameters.WALLET_EXTENSION))) {
            ShellWallet.println("A wallet " + name + " exists already.");
            return;
        }
        System.out.print("Recovery words: ");
        // Trims the line and splits it on runs of whitespace, so "word1   word2 word3" gives three
        // words.
        ArrayList<String> words = new ArrayList<>(Arrays.asList(shell.scanner.nextLine().trim().split("\\s+")));
        // Invalid words end the command before any password is read or any file is written.
        if (!WalletHelper.verifyWordsIntegrity(words)) {
            ShellWallet.println("The words are not valid.");
            return;
        }
        System.out.print("New password: ");
        String password = shell.scanner.nextLine();
        try {
            // Always writes an Ed25519 key store, whatever cipher the words came from.
            WalletHelper.importKeyFromWords(words, FileHelper.getDefaultWalletDirectoryPath(), name + DefaultInitParameters.WALLET_EXTENSION, KeyContexts.WalletCypher.Ed25519BC, password);
            ShellWallet.println("Wallet " + name + " recovered: use " + name + ", then unlock.");
        } catch (Exception ex) {
            // Any failure while importing is reported with its message, and the shell's current
            // wallet is left as it was.
            ShellWallet.println("Recovery failed: " + ex.getMessage());
        }
    }

    @Override
    public String getHelp() {
        return "recoverwallet\t\trecoverwallet <name>: make a wallet from recovery words.";
    }

    @Override
    public String[] getParams() {
        return new String[]{"name"};
    }
}

/*
 * Lists the wallet files in the default wallet folder by name and marks the one the shell is
 * using. When the wallet is unlocked it also shows the address of the key at the current index.
 */
package com.prinovan.takamakachain.cli.wallet.commands;

import com.prinovan.takamakachain.cli.Command;
import com.prinovan.takamakachain.cli.ShellWallet;
import com.prinovan.takamakachain.exceptions.wallet.WalletException;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.utils.FileHelper;

public class List implements Command {

    @Override
    public void run(String[] args) {
        ShellWallet shell = ShellWallet.getInstance();
        for (String file : FileHelper.getFileList(FileHelper.getDefaultWalletDirectoryPath(), DefaultInitParameters.WALLET_EXTENSION)) {
            // Strips the wallet extension from the file name, so the printed name is the one that
            // use accepts.
            String name = file.substring(0, file.length() - DefaultInitParameters.WALLET_EXTENSION.length());
            ShellWallet.println((name.equals(shell.walletname) ? "* " : "  ") + name);
        }
        if (shell.isUnlocked()) {
            try {
                // Derives the address from the open key store at the shell's current key index.
                ShellWallet.println("key " + shell.walletIndex + ": " + shell.wallet.getPublicKeyAtIndexURL64(shell.walletIndex));
            } catch (WalletException ex) {
                // A key that cannot be derived prints the error in place of the address instead of
                // ending the listing.
                ShellWallet.println("key " + shell.walletIndex + ": " + ex.getMessage());
            }
        }
    }

    @Override
    public String getHelp() {
        return "list\t\t\tList the wallets (* marks the one in use) and the address of the key in use.";
    }

    @Override
    public String[] getParams() {
        return new String[0];
    }
}

/*
 * Prints the recovery words of the wallet in use. It needs the wallet unlocked because it passes
 * the shell's wallet name and stored password to WalletHelper.
 */
package com.prinovan.takamakachain.cli.wallet.commands;

import com.prinovan.takamakachain.cli.Command;
import com.prinovan.takamakachain.cli.ShellWallet;
import com.prinovan.takamakachain.wallet.WalletHelper;

public class RecoveryWords implements Command {

    @Override
    public void run(String[] args) {
        ShellWallet shell = ShellWallet.getInstance();
        if (!shell.isUnlocked()) {
            ShellWallet.println("Unlock the wallet first.");
            return;
        }
        try {
            // Uses the password stored at unlock, so the user is not asked again.
            ShellWallet.println(WalletHelper.getRecoveryWords(shell.walletname, shell.getPassword()));
        } catch (Exception ex) {
            // Any failure prints its message instead of the words.
            ShellWallet.println("Recovery words unavailable: " + ex.getMessage());
        }
    }

    @Override
    public String getHelp() {
        return "recoverywords\t\tPrint the recovery words of the wallet.";
    }

    @Override
    public String[] getParams() {
        return new String[0];
    }
}

/*
 * Asks for the wallet password and opens the key store of the wallet in use with it, choosing the
 * qTESLA or the Ed25519 store from the shell's cipher. Only after the store opens does it save the
 * password and report success.
 */
package com.prinovan.takamakachain.cli.wallet.commands;

import com.prinovan.takamakachain.cli.Command;
import com.prinovan.takamakachain.cli.ShellWallet;
import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCED25519;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCQTESLAPSSC1;

public class Unlock implements Command {

    @Override
    public void run(String[] args) {
        ShellWallet shell = ShellWallet.getInstance();
        System.out.print("Password: ");
        String password = shell.scanner.nextLine();
        try {
            // Any cipher other than BCQTESLA_PS_1, including the null left by use, opens an
            // Ed25519 store.
            if (shell.cypher == KeyContexts.WalletCypher.BCQTESLA_PS_1) {
                shell.wallet = new InstanceWalletKeyStoreBCQTESLAPSSC1(shell.walletname, password);
            } else {
                shell.wallet = new InstanceWalletKeyStoreBCED25519(shell.walletname, password);
                // Records Ed25519 so later commands know which store is open.
                shell.cypher = KeyContexts.WalletCypher.Ed25519BC;
            }
            // Runs only when the constructor did not throw, so a wrong password leaves the shell's
            // wallet and password as they were.
            shell.setPassword(password);
            ShellWallet.println("Wallet unlocked.");
        } catch (UnlockWalletException ex) {
            ShellWallet.println("Wrong password.");
        }
    }

    @Override
    public String getHelp() {
        return "unlock\t\t\tUnlock the wallet with its password.";
    }

    @Override
    public String[] getParams() {
        return new String[0];
    }
}

/*
 * Switches either the key index or the wallet, depending on whether the argument is all digits.
 * Switching wallets resets the index to 0 and clears the cipher, the password and the opened
 * store, so the new wallet starts locked.
 */
package com.prinovan.takamakachain.cli.wallet.commands;

import com.prinovan.takamakachain.cli.Command;
import com.prinovan.takamakachain.cli.ShellWallet;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.utils.FileHelper;
import org.apache.commons.lang3.math.NumberUtils;

public class Use implements Command {

    @Override
    public void run(String[] args) {
        ShellWallet shell = ShellWallet.getInstance();
        // Digits are tested first, so a wallet whose name is only digits is taken as a key index
        // and cannot be chosen by name.
        if (NumberUtils.isDigits(args[0])) {
            // Changes only the index; the open store stays unlocked.
            shell.walletIndex = Integer.parseInt(args[0]);
            ShellWallet.println("Using key " + shell.walletIndex + ".");
        } else if (FileHelper.fileExists(FileHelper.getDefaultWalletDirectoryPath().resolve(args[0] + DefaultInitParameters.WALLET_EXTENSION))) {
            shell.walletname = args[0];
            shell.walletIndex = 0;
            // Cleared so that unlock decides the cipher again for the new wallet.
            shell.cypher = null;
            shell.setPassword(null);
            shell.wallet = null;
            ShellWallet.println("Using wallet " + args[0] + ": unlock it.");
        } else {
            ShellWallet.println("No wallet " + args[0] + ".");
        }
    }

    @Override
    public String getHelp() {
        return "use\t\t\tuse <wallet> switches wallet (locked); use <n> switches to key n.";
    }

    @Override
    public String[] getParams() {
        return new String[]{"wallet or key index"};
    }
}

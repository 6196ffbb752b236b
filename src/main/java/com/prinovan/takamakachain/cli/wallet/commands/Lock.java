/*
 * Locks the wallet by dropping the password and the opened key store held by the shell. The wallet
 * name and key index stay, so unlock reopens the same wallet.
 */
package com.prinovan.takamakachain.cli.wallet.commands;

import com.prinovan.takamakachain.cli.Command;
import com.prinovan.takamakachain.cli.ShellWallet;

public class Lock implements Command {

    @Override
    public void run(String[] args) {
        ShellWallet shell = ShellWallet.getInstance();
        shell.setPassword(null);
        shell.wallet = null;
        ShellWallet.println("Wallet locked.");
    }

    @Override
    public String getHelp() {
        return "lock\t\t\tLock the wallet.";
    }

    @Override
    public String[] getParams() {
        return new String[0];
    }
}

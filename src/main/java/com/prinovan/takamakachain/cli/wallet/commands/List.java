package com.prinovan.takamakachain.cli.wallet.commands;

import com.prinovan.takamakachain.cli.Command;
import com.prinovan.takamakachain.cli.ShellWallet;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.utils.FileHelper;

public class List implements Command {

    @Override
    public void run(String[] args) {
        ShellWallet shell = ShellWallet.getInstance();
        for (String file : FileHelper.getFileList(FileHelper.getDefaultWalletDirectoryPath(), DefaultInitParameters.WALLET_EXTENSION)) {
            String name = file.substring(0, file.length() - DefaultInitParameters.WALLET_EXTENSION.length());
            ShellWallet.println((name.equals(shell.walletname) ? "* " : "  ") + name);
        }
    }

    @Override
    public String getHelp() {
        return "list\t\t\tList the wallets; * marks the one in use.";
    }

    @Override
    public String[] getParams() {
        return new String[0];
    }
}

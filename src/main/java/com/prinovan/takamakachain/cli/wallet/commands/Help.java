/*
 * Prints every wallet command's help line, ordered by command key. It copies the shell's command
 * map into a TreeMap to get that order and leaves the shell's own map as it is.
 */
package com.prinovan.takamakachain.cli.wallet.commands;

import com.prinovan.takamakachain.cli.Command;
import com.prinovan.takamakachain.cli.ShellWallet;
import java.util.TreeMap;

public class Help implements Command {

    @Override
    public void run(String[] args) {
        new TreeMap<>(ShellWallet.getInstance().cmds).values().forEach(c -> ShellWallet.println(c.getHelp()));
    }

    @Override
    public String getHelp() {
        return "help\t\t\tList the commands.";
    }

    @Override
    public String[] getParams() {
        return new String[0];
    }
}

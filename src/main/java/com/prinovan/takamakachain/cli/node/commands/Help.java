package com.prinovan.takamakachain.cli.node.commands;

import com.prinovan.takamakachain.cli.Command;
import com.prinovan.takamakachain.cli.ShellNode;

import java.util.TreeMap;

/**
 * CLI command that prints the help line of every node command, by name.
 */
public class Help implements Command {

    @Override
    public String getHelp() {
        return "help\t\t\tList the commands.";
    }

    @Override
    public String[] getParams() {
        return new String[0];
    }

    @Override
    public void run(String[] args) {
        new TreeMap<>(ShellNode.getInstance().cmds).values().forEach(c -> ShellNode.println(c.getHelp()));
    }
}

/*
 * Shell command contract: run receives the words after the command name.
 */
package com.prinovan.takamakachain.cli;

public interface Command {

    public void run(String[] args);

    public String getHelp();

    public String[] getParams();
}

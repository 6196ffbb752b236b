/*
 * Interactive node console. setup creates one NetworkPool and a name-to-Command map, and listen
 * reads lines from standard input, splits them on whitespace and passes them to call. call looks
 * up the first word and runs that command with the remaining words. It also keeps a static running
 * flag, so start or start-new is refused while running and stop while stopped. When quit, exit or
 * bye ends the loop, a running node is stopped through call, then the REST server is stopped if
 * present and the replica store is closed.
 */
package com.prinovan.takamakachain.cli;

import com.prinovan.takamaka.replica.ReplicaUtils;
import com.prinovan.takamakachain.api.RestContexts;
import com.prinovan.takamakachain.api.RestServer;
import com.prinovan.takamakachain.cli.node.commands.Help;
import com.prinovan.takamakachain.cli.node.commands.Ping;
import com.prinovan.takamakachain.cli.node.commands.Reindex;
import com.prinovan.takamakachain.cli.node.commands.Show;
import com.prinovan.takamakachain.cli.node.commands.Start;
import com.prinovan.takamakachain.cli.node.commands.Stop;
import com.prinovan.takamakachain.exceptions.wallet.InvalidCypherException;
import com.prinovan.takamakachain.p2p.NetworkPool;
import com.prinovan.takamakachain.utils.FileHelper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

// CLI
public class ShellNode {

    public HashMap<String, Command> cmds;
    public Scanner scanner;

    public static ShellNode instance = null;

    private static boolean isNodeRunning = false;
    private static RestServer api;
    /**
     * Replaced in setup, so the pool returned by getNp is the one shared by start, stop and show
     * only once an instance exists.
     */
    private static NetworkPool np = new NetworkPool();

    /**
     * @return the np
     */
    public static NetworkPool getNp() {
        return np;
    }

    /**
     * rawArgs must hold at least one element. args holds the rest and may be empty.
     */
    public void call(String[] rawArgs) {
        String function = rawArgs[0];

        String[] args = Arrays.copyOfRange(rawArgs, 1, rawArgs.length);

        Command command = cmds.get(function);
        // The flag changes before command.run, so it already reads as running or stopped while the
        // command executes.
        if (command != null && ((rawArgs[0].equals("start")) || (rawArgs[0].equals("start-new")))) {
            if (isNodeRunning) {
                System.out.println("Node is already running!");
                return;
            }
            isNodeRunning = true;
        }
        if (command != null && (rawArgs[0].equals("stop"))) {
            if (!isNodeRunning) {
                System.out.println("Node is already stopped!");
                return;
            }
            isNodeRunning = false;
        }

        if (command == null) {
            ShellNode.println("command function: '" + function + "' not found. Type help for a list of functions");
        } else {
            command.run(args);
        }
    }

    public void setup() {
        np = new NetworkPool();

        cmds = new HashMap<>();

        cmds.put("help", new Help());
        cmds.put("ping", new Ping());
        cmds.put("reindex", new Reindex());
        cmds.put("start", new Start(np));
        cmds.put("stop", new Stop(np));
        cmds.put("show", new Show(np));

        scanner = new Scanner(System.in);
    }

    public void listen() {
        String rawInput, args[];

        while (true) {
            // input only prints the prompt and returns null. The line itself is read by the
            // scanner.
            ShellNode.input("takamaka-node");
            rawInput = scanner.nextLine();

            if (rawInput.equals("quit") || rawInput.equals("exit") || rawInput.equals("bye")) {
                break;
            }

            args = rawInput.split("\\s+");

            // A whitespace-only line splits to an empty array, and a line with leading whitespace
            // starts with an empty word. Both are skipped.
            if (args.length > 0 && !args[0].equals("")) {
                try {
                    call(args);
                } catch (ArrayIndexOutOfBoundsException e) {
                    ShellNode.println("Not enough arguments? try: " + args[0] + " help");
                } catch (Exception e) {
                    e.printStackTrace();
                    ShellNode.println("Argh, command is broken!");
                }
            }
        }
        if (isNodeRunning) {
            // Goes through call so the stop command runs and the flag is cleared.
            call(new String[]{"stop"});
        }
        if (RestContexts.server != null) {

            RestContexts.server.stop(0);
        }
        try {
            // A failure while closing the replica store is ignored, so the farewell still prints.
            ReplicaUtils.close();
        } catch (IOException ex) {
        }
        System.out.println("\u001B[32m" + "Bye!" + "\u001B[0m");
    }

    public static ShellNode getInstance() {
        // Lazily creates the instance. If the constructor throws, the error is logged and null is
        // returned.
        if (instance == null) {
            try {
                instance = new ShellNode();
            } catch (GeneralSecurityException | InvalidCypherException | IOException ex) {
                Logger.getLogger(ShellNode.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return instance;
    }

    public ShellNode() throws GeneralSecurityException, InvalidCypherException, IOException {
        setup();

        // Constructing directly also replaces the shared instance.
        instance = this;
    }

    /**
     * The node program: prepares the data folders, then reads commands until quit.
     */
    public static void main(String[] args) throws IOException {
        FileHelper.initProjectFiles();
        ShellNode.getInstance().listen();
        // Exits the process once listen returns.
        System.exit(0);
    }

    public static void println(String msg) {
        System.out.print("\t\u001B[37m" + msg + "\u001B[0m\n");
    }

    public static String input(String msg) {
        System.out.print("\n\u001B[34;1m" + msg + "\u001B[0m" + "\u001B[37m> \u001B[0m");
        return null;
    }

}

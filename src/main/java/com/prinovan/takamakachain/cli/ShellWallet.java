/*
 * Interactive wallet console. On construction, when no default_wallet file exists in the wallet
 * directory, it reads a new password from standard input until one passes the checks, creates an
 * Ed25519 keystore with it and prints its recovery words. It then registers the wallet commands by
 * name. listen shows a locked or unlocked prompt depending on whether a password is held, splits
 * each line on whitespace and runs the matching command with the rest of the words until quit,
 * exit or bye. Session state sits in public fields of the single instance.
 */
package com.prinovan.takamakachain.cli;

import com.prinovan.takamakachain.cli.wallet.commands.AddressBook;
import com.prinovan.takamakachain.cli.wallet.commands.Help;
import com.prinovan.takamakachain.cli.wallet.commands.List;
import com.prinovan.takamakachain.cli.wallet.commands.Lock;
import com.prinovan.takamakachain.cli.wallet.commands.RecoverWallet;
import com.prinovan.takamakachain.cli.wallet.commands.RecoveryWords;
import com.prinovan.takamakachain.cli.wallet.commands.Transaction;
import com.prinovan.takamakachain.cli.wallet.commands.Unlock;
import com.prinovan.takamakachain.cli.wallet.commands.Use;
import com.prinovan.takamakachain.exceptions.wallet.InvalidCypherException;
import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCED25519;
import com.prinovan.takamakachain.wallet.InstanceWalletKeystoreInterface;
import com.prinovan.takamakachain.wallet.WalletHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ProtocolException;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Scanner;
import java.util.logging.Level;

import javax.crypto.NoSuchPaddingException;

public class ShellWallet {

    public HashMap<String, Command> cmds;
    /**
     * Created at field initialisation so the constructor can read passwords; the one reader of
     * System.in, so that no typed or piped line is lost.
     */
    public Scanner scanner = new Scanner(System.in);

    public static ShellWallet instance = null;
    public String walletname;
    public int walletIndex;
    public KeyContexts.WalletCypher cypher;
    private String password = null;
    public InstanceWalletKeystoreInterface wallet;

    /**
     * Unlocked means a password is held, and setPassword(null) locks the wallet again.
     */
    public boolean isUnlocked() {
        return (null != password);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /**
     * rawArgs needs at least one element. The command receives the remaining words.
     */
    public void call(String[] rawArgs) {
        String function = rawArgs[0];

        String[] args = Arrays.copyOfRange(rawArgs, 1, rawArgs.length);
        Command command = cmds.get(function);

        if (command == null) {
            ShellWallet.println("command function: '" + function + "' not found. Type help for a list of functions");
        } else {
            command.run(args);
        }
    }

    /**
     * final because the constructor calls it, so no subclass override can run during construction.
     */
    public final void setup() throws NoSuchAlgorithmException, ProtocolException, IOException {
        cmds = new HashMap<>();

        cmds.put("addressbook", new AddressBook());
        cmds.put("help", new Help());
        cmds.put("list", new List());
        cmds.put("lock", new Lock());
        cmds.put("recoverywords", new RecoveryWords());
        cmds.put("recoverwallet", new RecoverWallet());
        cmds.put("transaction", new Transaction());
        cmds.put("unlock", new Unlock());
        cmds.put("use", new Use());
    }

    public void listen() {
        String rawInput, args[];

        while (true) {
            // The prompt shows walletname and walletIndex, which keeps its default 0 unless a
            // command changes it.
            if (password != null) {
                System.out.print("\n\u001B[37m🔓\u001B[34;1m takamaka-" + walletname + "-" + walletIndex + "\u001B[0m" + "\u001B[37m> \u001B[0m");
            } else {
                System.out.print("\n\u001B[34;1m🔒 takamaka-" + walletname + "-" + walletIndex + "\u001B[0m" + "\u001B[37m> \u001B[0m");
            }

            rawInput = scanner.nextLine();

            if (rawInput.equals("quit") || rawInput.equals("exit") || rawInput.equals("bye")) {
                System.out.println("Bye!");
                return;
            }

            args = rawInput.split("\\s+");

            // A line with leading whitespace gives an empty first word and is skipped.
            if (!args[0].equals("")) {
                try {
                    call(args);
                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.logStacktrace(Level.SEVERE, e, FixedParameters.LogType.WALLET);
                    println("Not enough arguments? try: " + args[0] + " help");
                } catch (Exception e) {
                    Log.logStacktrace(Level.SEVERE, e, FixedParameters.LogType.WALLET);
                    println("Argh, command is broken!");
                }
            }
        }
    }

    public static ShellWallet getInstance() {
        if (instance == null) {
            // The first call may block on password prompts when the default wallet file is
            // missing.
            instance = new ShellWallet();
        }

        return instance;
    }

    public ShellWallet() {
        try {
            if (!FileHelper.fileExists(Paths.get(FileHelper.getDefaultWalletDirectoryPath().toString(), "default_wallet" + DefaultInitParameters.WALLET_EXTENSION))) {
                String pass, confirmation;
                boolean refused;
                int i = 0;
                // Example: "abcdefgH" passes, since it has 8 characters and differs from both its
                // lower- and upper-case forms. "abcdefgh" fails the case rule, and so does
                // "12345678", which equals both forms.
                do {
                    System.out.print("\n\nPassword: ");
                    pass = scanner.nextLine();
                    System.out.print("Confirm password: ");
                    confirmation = scanner.nextLine();

                    if (pass.length() < 8) {
                        System.out.println("\u001B[31m" + "Password must be at least 8 charaters length" + "\u001B[0m");
                    }
                    if (!pass.equals(confirmation)) {
                        System.out.println("\u001B[31m" + "Passwords don't match!" + "\u001B[0m");
                    }
                    // The case rule compares the password with its lower- and upper-case forms, so
                    // a password with no letters fails it.
                    if (pass.equals(pass.toLowerCase())) {
                        System.out.println("\u001B[31m" + "Password must have a least one Upper case and one Lower case charater" + "\u001B[0m");
                    } else if (pass.equals(pass.toUpperCase())) {
                        System.out.println("\u001B[31m" + "Password must have a least one Upper case and one Lower case charater" + "\u001B[0m");
                    }
                    // refused repeats the four printed checks, so the loop ends only when all of
                    // them pass.
                    refused = !pass.equals(confirmation) || pass.length() < 8 || pass.equals(pass.toLowerCase()) || pass.equals(pass.toUpperCase());
                    // i counts rounds from 0. The process exits with status -3 when the fourth
                    // round's password is refused too.
                    if (i == 3 && refused) {
                        System.exit(-3);
                    }
                    i++;
                } while (refused);
                // Holding the password means a newly created wallet starts unlocked.
                password = pass;
                wallet = new InstanceWalletKeyStoreBCED25519("default_wallet", pass);
                cypher = KeyContexts.WalletCypher.Ed25519BC;

                System.out.println("\u001B[31m" + "\n-->BACKUP THIS WORDS!<---" + "\u001B[0m");
                try {
                    // The recovery words are printed once here. If they cannot be read, the
                    // process ends with status -1.
                    System.out.println(WalletHelper.getRecoveryWords("default_wallet", pass));
                } catch (InvalidCypherException | FileNotFoundException | NoSuchProviderException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException ex) {
                    Log.logStacktrace(Level.SEVERE, ex, FixedParameters.LogType.WALLET);
                    System.out.println(FixedParameters.WalletError.RECOVERY_WORDS);
                    System.exit(-1);
                }

            }
            try {
                // Runs whether or not a wallet was just created. For an existing file no password
                // is read, so the shell starts locked.
                setup();
            } catch (NoSuchAlgorithmException | IOException ex) {
                Log.logStacktrace(Level.SEVERE, ex, FixedParameters.LogType.WALLET);
                System.out.println(FixedParameters.WalletError.SETUP);
                System.exit(-2);
            }

            // instance and walletname are set only here. An UnlockWalletException (the new
            // default_wallet could not be made) ends the process with status -2, as setup does.
            instance = this;
            walletname = "default_wallet";
        } catch (UnlockWalletException ex) {
            Log.logStacktrace(Level.SEVERE, ex, FixedParameters.LogType.WALLET);
            System.out.println(FixedParameters.WalletError.SETUP);
            System.exit(-2);
        }
    }

    /**
     * Starts the wallet shell.
     */
    public static void main(String[] args) throws IOException {
        FileHelper.initProjectFiles();
        // Unlike the node shell, no System.exit follows once listen returns.
        ShellWallet.getInstance().listen();
    }

    public static void println(String msg) {
        System.out.print("\t\u001B[37m" + msg + "\u001B[0m\n");
    }

    public static String input(String msg) {
        System.out.print("\n\u001B[34;1m" + msg + "\u001B[0m" + "\u001B[37m> \u001B[0m");
        return null;
    }

    public static String getWalletName() {
        // Goes through getInstance, so a first call builds the shell and may prompt for a
        // password.
        return ShellWallet.getInstance().walletname;
    }

}

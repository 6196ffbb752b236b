/*
 * Drives the wallet shell through ordered runs that share one temporary data folder for the whole
 * class, so each test uses the wallet files the earlier ones left. run joins the lines, adds quit,
 * clears the shell singleton so every run gets a new shell, and strips color escapes from the
 * output. Test 1 creates default_wallet; later ones unlock, list keys, recover from the words and
 * switch with use; the last sends a signed pay to a local HTTP server on port 60006 that serves
 * the project's transaction route.
 */
package com.prinovan.takamakachain.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinovan.takamakachain.api.RestContexts;
import com.prinovan.takamakachain.api.routes.TransactionApi;
import com.prinovan.takamakachain.p2p.NetworkPool;
import com.prinovan.takamakachain.utils.FileHelper;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wallet shell as a user types to it: each run feeds the lines to a new shell and reads what
 * it prints.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShellWalletTest {

    /**
     * Long enough and mixed case, so it passes the rules that the first test provokes with bad
     * entries.
     */
    private static final String PASSWORD = "GoodPass123";

    /**
     * Static so the folder lives across all ordered tests; the wallet made by test 1 is needed by
     * the rest.
     */
    @TempDir
    static Path data;

    @BeforeAll
    static void useTemporaryDataFolder() throws Exception {
        System.setProperty(FileHelper.DATA_FOLDER_PROPERTY, data.toString());
        FileHelper.initProjectFiles();
    }

    private static String run(String... lines) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // A trailing quit is always appended so listen returns after the given lines.
        System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\nquit\n").getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            // Clearing the singleton makes getInstance build a new shell, so every run starts as a
            // freshly started program would.
            ShellWallet.instance = null;
            ShellWallet.getInstance().listen();
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // Removes sequences of ESC, a bracket, digits or semicolons and m, so the assertions match
        // plain text.
        return printed.toString(StandardCharsets.UTF_8).replaceAll("\u001B\\[[0-9;]*m", "");
    }

    private static String address(String printed) {
        // Takes the first "key N: address" match, so with several keys printed it returns the
        // first one listed.
        Matcher m = Pattern.compile("key \\d+: (\\S+)").matcher(printed);
        assertTrue(m.find(), printed);
        return m.group(1);
    }

    @Test
    @Order(1)
    void firstRunEnforcesThePasswordRulesAndPrintsTheWords() {
        // The bad entries come first, each meant to trigger one of the three messages checked
        // below; the good pair comes last so the wallet exists before help runs.
        String printed = run("short", "short", "alllower1", "Different1", PASSWORD, PASSWORD, "help");
        assertTrue(printed.contains("at least 8 charaters"));
        assertTrue(printed.contains("one Upper case and one Lower case"));
        assertTrue(printed.contains("don't match"));
        // After the banner the words are 24 lowercase four-letter words separated by single
        // spaces.
        assertTrue(Pattern.compile("BACKUP THIS WORDS!.*\\n([a-z]{4} ){23}[a-z]{4}").matcher(printed).find(), printed);
        assertTrue(Files.exists(data.resolve("wallets/default_wallet.wallet")));
        for (String command : new String[]{"addressbook", "help", "list", "lock", "recoverwallet", "recoverywords", "transaction", "unlock", "use"}) {
            assertTrue(printed.contains("\t" + command + "\t"), command);
        }
    }

    @Test
    @Order(2)
    void aWrongPasswordIsRefusedAndLockForgetsTheRightOne() {
        // recoverywords is asked before unlock and again after lock, which gives the two refusals
        // counted below.
        String printed = run("recoverywords", "unlock", "Wrong9999", "unlock", PASSWORD, "recoverywords", "lock", "recoverywords");
        // The refusal of the wrong password must come before the successful unlock.
        assertTrue(printed.indexOf("Wrong password.") < printed.indexOf("Wallet unlocked."));
        assertEquals(2, printed.split("Unlock the wallet first.", -1).length - 1);
        assertTrue(Pattern.compile("([a-z]{4} ){23}[a-z]{4}").matcher(printed).find());
    }

    @Test
    @Order(3)
    void recoveredWalletHasTheSameAddressAndUseSwitchesWalletAndKey() {
        // "use 2" switches to key 2; the prompt then shows the wallet name and the key index.
        String first = run("unlock", PASSWORD, "list", "recoverywords", "use 2", "list");
        Matcher words = Pattern.compile("([a-z]{4} ){23}[a-z]{4}").matcher(first);
        assertTrue(words.find());
        String key0 = address(first);
        assertTrue(first.contains("takamaka-default_wallet-2>"));
        // Only the text after the switch is searched, so the key 0 address from the first list
        // does not count.
        assertFalse(first.substring(first.indexOf("Using key 2.")).contains(key0));

        // The two-word phrase is refused, so no wallet named broken exists when use asks for it.
        String refused = run("recoverwallet broken", "aaaa bbbb", "use broken");
        assertTrue(refused.contains("The words are not valid.") && refused.contains("No wallet broken."));

        // The words of default_wallet, recovered under a new name and password, must give the same
        // key 0 address.
        String recovered = run("recoverwallet restored", words.group(), "OtherPass77", "use restored", "unlock", "OtherPass77", "list");
        // The list marks the wallet in use with an asterisk and indents the others by two spaces.
        assertTrue(recovered.contains("* restored") && recovered.contains("  default_wallet"));
        assertEquals(key0, address(recovered));
    }

    @Test
    @Order(4)
    void aSignedTransactionGoesToTheNodeThroughTheAddressBook() throws Exception {
        // The port is fixed, so create throws if something else already holds it.
        HttpServer node = HttpServer.create(new InetSocketAddress("127.0.0.1", 60006), 0);
        TransactionApi transactionApi = new TransactionApi("/transaction", "POST", "GET");
        node.createContext("/transaction", transactionApi::exchange);
        // A new NetworkPool is put in the shared RestContexts field before the server starts
        // taking requests.
        RestContexts.np = new NetworkPool();
        node.start();
        try {
            // Key 1's address, read in a separate run, becomes bob's address.
            String to = address(run("unlock", PASSWORD, "use 1", "list"));
            // "transaction blob" is not a known kind and must print Transaction not made; removing
            // bob leaves him out of the second listing.
            String printed = run("unlock", PASSWORD, "addressbook add bob " + to, "addressbook",
                    "transaction pay bob 1 0 hello bob", "transaction blob",
                    "addressbook remove bob", "addressbook");
            assertTrue(printed.contains("bob\t" + to));
            assertTrue(printed.contains("{\"TxIsVerified\":\"true\"}"), printed);
            assertTrue(printed.contains("Transaction not made"), printed);
            // A single "bob\t" means only the listing before the remove shows him.
            assertEquals(1, printed.split("bob\t", -1).length - 1);
        } finally {
            // Stopping in finally frees the fixed port even when an assertion fails.
            node.stop(0);
        }
    }
}

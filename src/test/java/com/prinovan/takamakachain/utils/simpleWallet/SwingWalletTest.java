/*
 * Drives the Swing wallet windows on the event thread as a user would, against an HTTP server on a
 * free port serving the project's transaction and bookmark routes and a bookmark service process
 * started from stubs/bookmark. Setup points the wallet tracker at those URLs and opens the wallet
 * list; ordered tests then refresh the list, create and recover wallets, unlock, pay and fetch a
 * bookmark, sharing files and alice's address through static state. Helpers walk the component
 * tree; ui runs an action on the event thread and drains what it queued, and waitFor polls for up
 * to 20 seconds.
 */
package com.prinovan.takamakachain.utils.simpleWallet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.prinovan.takamakachain.api.RestContexts;
import com.prinovan.takamakachain.api.Route;
import com.prinovan.takamakachain.api.routes.RegisterBookmarkApi;
import com.prinovan.takamakachain.api.routes.TransactionApi;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.p2p.NetworkPool;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.networking.BookmarkBean;
import com.prinovan.takamakachain.utils.simpleWallet.panels.ListWallets;
import com.prinovan.takamakachain.utils.simpleWallet.panels.support.ComboItemSettingsBookmarkUrl;
import com.prinovan.takamakachain.utils.simpleWallet.panels.support.CriticalErrorPanel;
import com.prinovan.takamakachain.utils.simpleWallet.panels.support.UserWalletBean;
import com.prinovan.takamakachain.utils.simpleWallet.panels.support.address.ShowAddress;
import com.prinovan.takamakachain.utils.simpleWallet.panels.support.newWizard.ChooseName;
import com.prinovan.takamakachain.utils.simpleWallet.panels.support.transactionWizard.TwoArgumentsTransaction;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTK;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCED25519;
import com.prinovan.takamakachain.wallet.TransactionBox;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Swing wallet as a user clicks through it, on a display (xvfb-run). The node is the
 * project's own routes served on a free port; the bookmark service is the stand-in in stubs/.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SwingWalletTest {

    /**
     * The password for every wallet made here; long enough and mixed case.
     */
    private static final String PASSWORD = "GoodPass123";

    @TempDir
    static Path data;

    private static HttpServer node;
    private static Process bookmarkService;
    private static String serviceUrl;
    private static String aliceAddress;

    @BeforeAll
    static void startWalletNodeAndBookmarkService() throws Exception {
        // Failing this assumption in BeforeAll skips every test of the class rather than failing
        // them.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the Swing wallet needs a display: run under xvfb-run");
        System.setProperty(FileHelper.DATA_FOLDER_PROPERTY, data.toString());
        // Port 0 lets the system pick a free port, read back below to build the node URL.
        node = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only these two routes are served, so other paths such as /balanceof get no handler.
        for (Route route : new Route[]{new TransactionApi("/transaction", "POST", "GET"), new RegisterBookmarkApi("/bookmark", "POST", "GET")}) {
            node.createContext(route.getUrl(), route::exchange);
        }
        RestContexts.np = new NetworkPool();
        node.start();
        String nodeUrl = "http://127.0.0.1:" + node.getAddress().getPort() + "/";
        int servicePort;
        // The socket is opened on port 0 only to learn a free port number and is closed before the
        // service starts on it.
        try (ServerSocket s = new ServerSocket(0)) {
            servicePort = s.getLocalPort();
        }
        // Runs the service's single source file with the java launcher of the running JDK; error
        // output is merged so one reader sees everything.
        bookmarkService = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/bookmark/BookmarkService.java", "" + servicePort).redirectErrorStream(true).start();
        serviceUrl = "http://127.0.0.1:" + servicePort + "/retrive/";
        // Reading the first line blocks until the service prints where it listens, so the wallet
        // is not pointed at it earlier.
        assertEquals("Bookmark service at " + serviceUrl, new BufferedReader(new InputStreamReader(bookmarkService.getInputStream())).readLine());
        SWTracker.i().setCurrentApiUrl(new ComboItemSettingsBookmarkUrl("test", nodeUrl, nodeUrl, "address"));
        SWTracker.i().setCurrentTransactionsEndpoint(new ComboItemSettingsBookmarkUrl("test", nodeUrl + "transaction", nodeUrl + "transaction", "tx"));
        // The bookmark item pairs the node's /bookmark route with the service's retrive URL, which
        // test 5 expects back inside the bookmark.
        SWTracker.i().setCurrentBookmarkUrl(new ComboItemSettingsBookmarkUrl("test", nodeUrl + "bookmark", serviceUrl, "transaction"));
        ListWallets.main(new String[0]);
        // Waits until the list window shows, so the tests start with it open.
        frame(ListWallets.class);
    }

    @AfterAll
    static void stop() {
        // node is null when the class was skipped for lack of a display, and then nothing was
        // started.
        if (node != null) {
            node.stop(0);
            bookmarkService.destroy();
            for (Frame f : Frame.getFrames()) {
                f.dispose();
            }
        }
    }

    @Test
    @Order(1)
    void refreshListsTheUserWalletFilesWithTheirCreationTime() throws Exception {
        JFrame list = frame(ListWallets.class);
        JComboBox<?> wallets = find(list, JComboBox.class).get(0);
        // The fresh folder has no wallets, and Unlock stays hidden until there is one to pick.
        assertEquals(0, wallets.getItemCount());
        assertFalse(button(list, "Unlock").isShowing());
        // a .userWallet file put in the folder by hand, as the wallet screens write it
        String internalName = "abcdefghijklmnop1600000000000abcdefghijk.userWallet";
        // Creating the key store writes the keystore file that the next line reads.
        new InstanceWalletKeyStoreBCED25519(internalName.substring(0, 40), PASSWORD);
        String keystore = FileHelper.readStringFromFile(FileHelper.getDefaultWalletDirectoryPath().resolve(internalName.substring(0, 40) + DefaultInitParameters.WALLET_EXTENSION));
        FileHelper.writeStringToFile(FileHelper.getUserWalletsDirectoryPath(), internalName,
                TkmTextUtils.toJson(new UserWalletBean(internalName, "copied", KeyContexts.WalletCypher.Ed25519BC, keystore)), false);
        // This file lacks the fields of a user wallet and must not appear, so the count below
        // stays at one.
        Files.writeString(FileHelper.getUserWalletsDirectoryPath().resolve("broken.userWallet"), "{}");
        ui(() -> button(list, "Refresh").doClick());
        assertEquals(1, wallets.getItemCount());
        assertTrue(wallets.getItemAt(0).toString().contains("<b>copied</b>"));
        assertTrue(wallets.getItemAt(0).toString().contains(new java.util.Date(1600000000000L).toString()));
        assertTrue(button(list, "Unlock").isShowing());
    }

    @Test
    @Order(2)
    void walletRecoveredFromTheWordsOfANewOneHasItsAddress() throws Exception {
        // For a new wallet, create returns the words the form shows.
        String words = create("alice", KeyContexts.WalletCypher.Ed25519BC, null);
        assertTrue(words.matches("([a-z]{4} ){23}[a-z]{4}"), words);
        // For a recovery create always returns an empty string; the real check of this bad phrase
        // is the "not valid" label inside create.
        assertTrue(create("bad words", KeyContexts.WalletCypher.Ed25519BC, "aaaa bbbb").isEmpty());
        create("alice again", KeyContexts.WalletCypher.Ed25519BC, words);
        JComboBox<?> wallets = find(frame(ListWallets.class), JComboBox.class).get(0);
        // alice, alice again and copied; the failed recovery added nothing.
        assertEquals(3, wallets.getItemCount());
        aliceAddress = unlock("alice", PASSWORD);
        lock();
        // The same words must give the same address under another wallet name.
        assertEquals(aliceAddress, unlock("alice again", PASSWORD));
        lock();
    }

    @Test
    @Order(3)
    void wrongPasswordIsRefusedAndTheAddressScreenShowsAddressAndBalance() throws Exception {
        JFrame list = frame(ListWallets.class);
        select(list, "alice");
        ui(() -> find(list, JPasswordField.class).get(0).setText("Wrong9999"));
        ui(() -> button(list, "Unlock").doClick());
        // A wrong password shows a label and the list stays open instead of the address screen.
        assertTrue(labels(list).contains("Wrong password"));
        assertTrue(list.isVisible());
        assertEquals(aliceAddress, unlock("alice", PASSWORD));
        JFrame screen = frame(ShowAddress.class);
        // An icon on some label is taken as the identicon.
        assertTrue(find(screen, JLabel.class).stream().anyMatch(l -> l.getIcon() != null), "no identicon");
        // the balance request goes to the node's /balanceof, which this test does not serve
        waitFor(() -> labels(screen).contains("The node did not answer."), labels(screen));
        // The Create bookmark button is absent or hidden for this wallet; test 5 uses it on a
        // qTESLA wallet.
        assertFalse(find(screen, JButton.class).stream().anyMatch(b -> b.getText().equals("Create bookmark") && b.isShowing()));
        lock();
    }

    @Test
    @Order(4)
    void paymentIsSignedAndTheNodeAnswerIsShown() throws Exception {
        unlock("alice", PASSWORD);
        JFrame screen = frame(ShowAddress.class);
        ui(() -> button(screen, "Pay").doClick());
        JFrame pay = frame(TwoArgumentsTransaction.class);
        // The walk order puts the recipient area first and the answer area second.
        JTextArea answer = find(pay, JTextArea.class).get(1);
        // A second key store gives a valid recipient address, its key 0.
        String to = new InstanceWalletKeyStoreBCED25519("payee").getPublicKeyAtIndexURL64(0);
        // The exact class match skips JTextField subclasses such as password fields, leaving the
        // plain amount field.
        JTextField amount = find(pay, JTextField.class).stream().filter(t -> t.getClass() == JTextField.class).findFirst().get();
        ui(() -> {
            find(pay, JTextArea.class).get(0).setText(to);
            // "1.5x" is refused at once inside the click, so the answer is read without waiting.
            amount.setText("1.5x");
            button(pay, "Send").doClick();
        });
        assertEquals("The amount is not a number of tokens.", answer.getText());
        ui(() -> {
            amount.setText("1.5");
            button(pay, "Send").doClick();
        });
        // After a valid send the answer first begins with Please wait; polling runs until it
        // changes.
        waitFor(() -> !answer.getText().startsWith("Please wait"), answer.getText());
        assertTrue(answer.getText().startsWith("The node accepted the transaction.\n{\"TxIsVerified\":\"true\"}"), answer.getText());
        TransactionBox sent = SWTracker.i().getGuiTransactionBean().getTbox();
        assertTrue(sent.isValid());
        assertEquals(KeyContexts.TransactionType.PAY, sent.type());
        assertEquals(aliceAddress, sent.from());
        assertEquals(to, sent.to());
        // Doubling avoids fractions: 1.5 tokens times two must equal three whole units.
        assertEquals(TkmTK.unitTK(3), sent.greenValue().multiply(BigInteger.TWO));
        ui(() -> button(pay, "Back").doClick());
        lock();
    }

    @Test
    @Order(5)
    void bookmarkOfAQteslaAddressComesBackFromTheServiceByItsHash() throws Exception {
        create("quentin", KeyContexts.WalletCypher.BCQTESLA_PS_1, null);
        String address = unlock("quentin", PASSWORD);
        JFrame screen = frame(ShowAddress.class);
        JButton get = button(screen, "Get bookmark");
        // Get bookmark stays disabled until the node has answered Create bookmark.
        assertFalse(get.isEnabled());
        ui(() -> button(screen, "Create bookmark").doClick());
        waitFor(get::isEnabled, "the node did not answer the bookmark");
        ui(get::doClick);
        JTextArea bookmark = find(screen, JTextArea.class).get(1);
        // At least 20 lowercase hex digits means the fetched bookmark has arrived.
        waitFor(() -> bookmark.getText().matches("[0-9a-f]{20,}"), bookmark.getText());
        // The hex holds the JSON of a BookmarkBean, which must name the service URL and the
        // Hash384ToHex value of the address.
        BookmarkBean b = new Gson().fromJson(TkmSignUtils.fromHexToString(bookmark.getText()), BookmarkBean.class);
        assertEquals(serviceUrl, b.getApiUrl());
        assertEquals(TkmSignUtils.Hash384ToHex(address), b.getBookmark());
        lock();
    }

    @Test
    @Order(6)
    void dataFolderThatCannotBeMadeShowsTheCriticalError() throws Exception {
        // A plain file where the data folder should be, so no folders can be made under it.
        Path notAFolder = Files.writeString(data.resolve("not-a-folder"), "");
        System.setProperty(FileHelper.DATA_FOLDER_PROPERTY, notAFolder.toString());
        try {
            // on the event thread: main sets the look and feel again while the other windows live
            ui(() -> ListWallets.main(new String[0]));
            JFrame error = frame(CriticalErrorPanel.class);
            assertEquals("Critical error", error.getTitle());
            assertTrue(find(error, JTextArea.class).get(0).getText().contains("not-a-folder"), find(error, JTextArea.class).get(0).getText());
            assertTrue(button(error, "Close").isShowing());
        } finally {
            // Restored so anything after this test uses the temporary folder again.
            System.setProperty(FileHelper.DATA_FOLDER_PROPERTY, data.toString());
        }
    }

    /**
     * Through the new-wallet screen and back to the refreshed list; returns the words it shows.
     */
    private static String create(String name, KeyContexts.WalletCypher cypher, String words) throws Exception {
        JFrame list = frame(ListWallets.class);
        ui(() -> button(list, "Create / Recover from words").doClick());
        JFrame form = frame(ChooseName.class);
        ui(() -> {
            // The exact class match skips password fields, leaving the name field.
            find(form, JTextField.class).stream().filter(t -> t.getClass() == JTextField.class).findFirst().get().setText(name);
            find(form, JComboBox.class).get(0).setSelectedItem(cypher);
            find(form, JPasswordField.class).forEach(p -> p.setText(PASSWORD));
            if (words != null) {
                // Ticking the first checkbox makes the form recover from the words typed into its
                // first text area.
                find(form, JCheckBox.class).get(0).doClick();
                find(form, JTextArea.class).get(0).setText(words);
            }
            button(form, words == null ? "Create" : "Recover from words").doClick();
        });
        // After Create the first text area holds the new words; a recovery returns nothing.
        String shown = words == null ? find(form, JTextArea.class).get(0).getText() : "";
        // A recovery must end in either Wallet recovered or not valid; any other label fails the
        // test.
        if (words != null && !labels(form).contains("Wallet recovered")) {
            assertTrue(labels(form).contains("not valid"), labels(form));
        }
        ui(() -> button(form, "Back").doClick());
        frame(ListWallets.class);
        return shown;
    }

    private static void select(JFrame list, String name) throws Exception {
        JComboBox<?> wallets = find(list, JComboBox.class).get(0);
        ui(() -> {
            for (int i = 0; i < wallets.getItemCount(); i++) {
                // Matches the bold name in the item text, so "alice" matches "<b>alice</b>" but
                // not "<b>alice again</b>"; if several match, the last one stays selected.
                if (wallets.getItemAt(i).toString().contains("<b>" + name + "</b>")) {
                    wallets.setSelectedIndex(i);
                }
            }
        });
    }

    /**
     * Unlocks the named wallet from the list; returns the address that the address screen shows.
     */
    private static String unlock(String name, String password) throws Exception {
        JFrame list = frame(ListWallets.class);
        select(list, name);
        ui(() -> find(list, JPasswordField.class).get(0).setText(password));
        ui(() -> button(list, "Unlock").doClick());
        // The first text area of the address screen holds the address.
        return find(frame(ShowAddress.class), JTextArea.class).get(0).getText();
    }

    private static void lock() throws Exception {
        JFrame screen = frame(ShowAddress.class);
        ui(() -> button(screen, "Lock").doClick());
        frame(ListWallets.class);
    }

    /**
     * The visible frame of that class, waiting for it to appear.
     */
    private static JFrame frame(Class<? extends JFrame> c) throws Exception {
        List<JFrame> found = new ArrayList<>();
        // The check runs on the event thread through waitFor and records the first showing frame
        // of exactly this class.
        waitFor(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f.isShowing() && f.getClass() == c) {
                    found.add((JFrame) f);
                    return true;
                }
            }
            return false;
        }, "no " + c.getSimpleName());
        // waitFor returns only after the check added a frame, so the list is not empty here.
        return found.get(0);
    }

    private static JButton button(Container c, String text) {
        // A missing button fails as an assertion error that names its text.
        return find(c, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + text));
    }

    private static String labels(Container c) {
        StringBuilder sb = new StringBuilder();
        // Only showing labels are joined, each followed by '|', so contains checks see the visible
        // text.
        find(c, JLabel.class).stream().filter(Component::isShowing).forEach(l -> sb.append(l.getText()).append('|'));
        return sb.toString();
    }

    /**
     * Searches depth first in component order, so get(0) and get(1) depend on the layout order of
     * the window.
     */
    private static <T> List<T> find(Container c, Class<T> cls) {
        List<T> r = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (cls.isInstance(k)) {
                r.add(cls.cast(k));
            }
            if (k instanceof Container) {
                r.addAll(find((Container) k, cls));
            }
        }
        return r;
    }

    /**
     * Like Runnable, but the body may throw checked exceptions.
     */
    private interface Action {

        void run() throws Exception;
    }

    private static void ui(Action a) throws Exception {
        // A checked exception is wrapped so invokeAndWait rethrows it to the test as an
        // InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            try {
                a.run();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // what the handler queued (a new window) runs before the test looks
        SwingUtilities.invokeAndWait(() -> {
        });
    }

    private static void waitFor(BooleanSupplier condition, String what) throws Exception {
        // Deadline 20 seconds from now; each poll compares against it.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            boolean[] ok = new boolean[1];
            // The condition is read on the event thread, where Swing components are to be read.
            SwingUtilities.invokeAndWait(() -> ok[0] = condition.getAsBoolean());
            if (ok[0]) {
                return;
            }
            // Once the deadline has passed the test fails with the given description.
            assertTrue(System.currentTimeMillis() < end, what);
            // Waits 100 ms between polls.
            Thread.sleep(100);
        }
    }
}

/*
 * Shows the unlocked wallet held by SWTracker. The spinner picks an address index, and showAddress
 * derives the URL64 public key at that index, draws its identicon and starts an asynchronous
 * balance request. Network answers arrive off the Swing thread and are written back through
 * invokeLater, and balance replies are dropped when the shown address has changed since the
 * request. The bookmark panel needs createBookmark to set bookmarkTbox before getBookmark uses it,
 * and showAddress clears both whenever the index changes. Send hides this frame and registers it
 * with the payment wizard, while lock forgets the keys and returns to the shared wallet list.
 */
package com.prinovan.takamakachain.utils.simpleWallet.panels.support.address;

import static com.prinovan.takamakachain.utils.simpleWallet.panels.support.Rows.addRow;
import static com.prinovan.takamakachain.utils.simpleWallet.panels.support.Rows.label;
import static com.prinovan.takamakachain.utils.simpleWallet.panels.support.Rows.row;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.transactions.BuilderITB;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.networking.AsyncActionInterface;
import com.prinovan.takamakachain.utils.networking.PostSender;
import com.prinovan.takamakachain.utils.simpleWallet.SWConst;
import com.prinovan.takamakachain.utils.simpleWallet.SWInt;
import com.prinovan.takamakachain.utils.simpleWallet.SWTracker;
import com.prinovan.takamakachain.utils.simpleWallet.panels.ListWallets;
import com.prinovan.takamakachain.utils.simpleWallet.panels.support.identicon.IdentiColorHelper;
import com.prinovan.takamakachain.utils.simpleWallet.panels.support.transactionWizard.TwoArgumentsTransaction;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.TkmWallet;
import com.prinovan.takamakachain.wallet.TransactionBox;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.util.logging.Level;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The screen of an unlocked wallet: the address at the current index with its identicon and its
 * balance from the node, the bookmark of a qTESLA address, the way to a payment, and the lock that
 * goes back to the wallet list.
 */
public class ShowAddress extends JFrame {

    private final SWInt swi = SWInt.i();
    private final JPanel jPanel = new JPanel(new GridBagLayout());
    /**
     * Starts at the tracker's current index, so a newly built screen opens at the index last
     * chosen; the allowed range is 0 to Integer.MAX_VALUE in steps of 1.
     */
    private final JSpinner jSpinnerIndex = new JSpinner(new SpinnerNumberModel(SWTracker.i().getCurrentAddressNumber(), 0, Integer.MAX_VALUE, 1));
    private final JLabel jLabelIdenticon = new JLabel();
    private final JTextArea jTextAreaAddress = new JTextArea(4, 44);
    private final JLabel jLabelBalance = label(" ");
    private final JPanel jPanelBookmark = new JPanel(new GridBagLayout());
    private final JButton jButtonBookmark = new JButton(swi.getMessage("create_bookmark"));
    private final JButton jButtonGetBookmark = new JButton(swi.getMessage("get_bookmark"));
    private final JButton jButtonCopyBookmark = new JButton(swi.getMessage("copy_bookmark"));
    private final JLabel jLabelBookmarkWait = label(swi.getMessage("please_wait"));
    private final JTextArea jTextAreaBookmark = new JTextArea(3, 44);
    /**
     * The address now on screen, or the empty string when key derivation failed; asynchronous
     * balance replies are compared against it to discard stale answers.
     */
    private String address;
    /**
     * The signed bookmark transaction from the last createBookmark, null before that; every
     * showAddress resets it and disables retrieval, so getBookmark is not reached with a box made
     * for another index.
     */
    private TransactionBox bookmarkTbox;

    public ShowAddress() {
        setTitle(SWTracker.i().getSelectedUWB().getWalletmnemonic());
        setIconImage(swi.getIconImage());
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        jPanel.setBackground(SWConst.DEFAULT_BG);
        jPanel.setBorder(SWConst.getTitledBorderDefault(SWTracker.i().getSelectedUWB().getWalletmnemonic()
                + " (" + SWTracker.i().getIwk().getWalletCypher() + ")"));
        // Both areas are output only, and line wrap keeps a long URL64 address inside the
        // 44-column width instead of a horizontal scroll.
        for (JTextArea area : new JTextArea[]{jTextAreaAddress, jTextAreaBookmark}) {
            area.setEditable(false);
            area.setLineWrap(true);
        }
        // The tracker is updated first because showAddress reads the index back from SWTracker,
        // not from the spinner.
        jSpinnerIndex.addChangeListener(evt -> {
            SWTracker.i().setCurrentAddressNumber((Integer) jSpinnerIndex.getValue());
            showAddress();
        });
        JButton jButtonCopyAddress = new JButton(swi.getMessage("copy_address"));
        jButtonCopyAddress.addActionListener(evt -> SWTracker.i().copyStringToClipboard(address));
        JButton jButtonBalance = new JButton(swi.getMessage("refresh_balance"));
        jButtonBalance.addActionListener(evt -> requestBalance());
        JButton jButtonSend = new JButton(swi.getTransactionTypeTag(KeyContexts.TransactionType.PAY));
        jButtonSend.addActionListener(evt -> openTransaction());
        JButton jButtonLock = new JButton(swi.getMessage("lock_wallet"));
        jButtonLock.addActionListener(evt -> lock());
        jButtonBookmark.addActionListener(evt -> createBookmark());
        jButtonGetBookmark.addActionListener(evt -> getBookmark());
        // Copies whatever the area holds, which is why this button stays disabled until a
        // retrieval has succeeded.
        jButtonCopyBookmark.addActionListener(evt -> SWTracker.i().copyStringToClipboard(jTextAreaBookmark.getText()));

        addRow(jPanel, row(label(swi.getMessage("address_index")), jSpinnerIndex, jLabelIdenticon));
        addRow(jPanel, new JScrollPane(jTextAreaAddress));
        addRow(jPanel, row(jButtonCopyAddress));
        addRow(jPanel, row(label(swi.getMessage("balance")), jLabelBalance, jButtonBalance));
        jPanelBookmark.setBackground(SWConst.DEFAULT_BG);
        jPanelBookmark.setBorder(SWConst.getTitledBorderDefault(swi.getMessage("bookmark")));
        addRow(jPanelBookmark, row(jButtonBookmark, jLabelBookmarkWait, jButtonGetBookmark, jButtonCopyBookmark));
        addRow(jPanelBookmark, new JScrollPane(jTextAreaBookmark));
        addRow(jPanel, jPanelBookmark);
        addRow(jPanel, row(jButtonLock, jButtonSend));
        // The bookmark panel is shown only for BCQTESLA_PS_1 wallets; for the other cyphers it is
        // built but hidden.
        jPanelBookmark.setVisible(SWTracker.i().getIwk().getWalletCypher() == KeyContexts.WalletCypher.BCQTESLA_PS_1);
        setContentPane(jPanel);
        // Runs before pack, so the address text and identicon are in place when the sizes are
        // computed; it also starts the first balance request.
        showAddress();
        pack();
    }




    /**
     * Shows the address at the current index and asks the node for its balance.
     */
    private void showAddress() {
        try {
            address = SWTracker.i().getIwk().getPublicKeyAtIndexURL64(SWTracker.i().getCurrentAddressNumber());
        } catch (Exception ex) {
            Log.logStacktrace(Level.SEVERE, ex);
            // On a derivation failure the address falls back to the empty string, so the rest of
            // the method still works with a non-null value.
            address = "";
        }
        jTextAreaAddress.setText(address);
        // Puts the caret back at the start so the beginning of a long address is in view.
        jTextAreaAddress.setCaretPosition(0);
        jLabelIdenticon.setIcon(IdentiColorHelper.getAvatarByString128Icon(address));
        // A bookmark belongs to one address, so a new index drops the previous transaction and its
        // text and disables retrieval and copy until a new create call.
        bookmarkTbox = null;
        jTextAreaBookmark.setText("");
        jButtonGetBookmark.setEnabled(false);
        jButtonCopyBookmark.setEnabled(false);
        jLabelBookmarkWait.setVisible(false);
        requestBalance();
    }

    /**
     * Posts the address to the node's balance endpoint; the answer is the balance JSON, in the
     * smallest units, shown here in tokens.
     */
    private void requestBalance() {
        jLabelBalance.setText(swi.getMessage("please_wait"));
        URL endpoint = SWTracker.i().getBalanceEndpoint();
        // A null endpoint means no node is known: the label says so and no request is sent.
        if (endpoint == null) {
            jLabelBalance.setText(swi.getMessage("node_unreachable"));
            return;
        }
        // Captured now because the reply comes later on another thread, possibly after the user
        // has moved to another index.
        final String requested = address;
        PostSender.endpointRequest(endpoint.toString(), address, SWTracker.i().getBalanceKey(), new AsyncActionInterface() {
            @Override
            public void executeSuccess(Object dataMaybeNull) {
                String text;
                try {
                    // A reply that is not a JSON object, lacks either field or holds a non-integer
                    // amount throws a RuntimeException, and the raw reply text is shown instead; a
                    // null reply becomes the text "null" and fails the same way.
                    JsonObject balance = JsonParser.parseString(String.valueOf(dataMaybeNull)).getAsJsonObject();
                    text = tokens(balance, "greenBalance") + " TKG   " + tokens(balance, "redBalance") + " TKR";
                } catch (RuntimeException ex) {
                    text = String.valueOf(dataMaybeNull);
                }
                showBalance(requested, text);
            }

            @Override
            public void executeFailure(Object dataMaybeNull) {
                // Any failure, whatever its data, shows only the unreachable-node message.
                showBalance(requested, swi.getMessage("node_unreachable"));
            }
        });
    }

    private static String tokens(JsonObject balance, String field) {
        // Reads the field as a whole number of smallest units and divides it by
        // KeyContexts.NUMBER_OF_ZEROS_SHIFT_DECIMAL; divide without a MathContext throws
        // ArithmeticException when the quotient has no finite decimal form, which the caller's
        // RuntimeException handler catches, and toPlainString avoids exponent notation.
        return new BigDecimal(new BigInteger(balance.get(field).getAsString()))
                .divide(new BigDecimal(KeyContexts.NUMBER_OF_ZEROS_SHIFT_DECIMAL)).toPlainString();
    }

    private void showBalance(String requested, String text) {
        SwingUtilities.invokeLater(() -> {
            // Runs on the Swing thread; a reply for an address that is no longer shown is dropped,
            // so a slow answer for an old index never overwrites the current balance.
            if (requested.equals(address)) {
                jLabelBalance.setText(text);
            }
        });
    }

    /**
     * Signs a transaction with the address and sends the bookmark create call to the node; a
     * valid answer enables the retrieval.
     */
    private void createBookmark() {
        try {
            // Builds a pay transaction whose only non-null argument is the last one, "bookmark",
            // signs it with the wallet keys at the current index, turns it into JSON and verifies
            // it back into a TransactionBox; any failure goes to the catch below.
            bookmarkTbox = TkmWallet.verifyTransactionIntegrity(TkmTextUtils.toJson(TkmWallet.createGenericTransaction(
                    BuilderITB.pay(null, null, null, null, "bookmark"), SWTracker.i().getIwk(), SWTracker.i().getCurrentAddressNumber())));
            // Disabled before sending, so no retrieval starts with the new box until the answer to
            // the create call enables the button again.
            jButtonGetBookmark.setEnabled(false);
            PostSender.sendAsyncTransactionAsPost(bookmarkTbox, jButtonGetBookmark, this);
        } catch (Exception ex) {
            Log.logStacktrace(Level.SEVERE, ex);
            // ex.toString puts the exception class and its message in the bookmark area.
            jTextAreaBookmark.setText(ex.toString());
        }
    }

    /**
     * Publishes the same create call at the bookmark service, then retrieves the address by its
     * hash there; when it comes back unchanged, the hex bookmark is shown.
     */
    private void getBookmark() {
        // The retrieve URL of the service currently chosen in the settings is passed as both URL
        // arguments of createPublishAndRetrive.
        String retriveUrl = SWTracker.i().getCurrentBookmarkUrl().getRetriveUrl();
        jTextAreaBookmark.setText(swi.getMessage("please_wait"));
        PostSender.createPublishAndRetrive(retriveUrl, retriveUrl, bookmarkTbox, new AsyncActionInterface() {
            @Override
            public void executeSuccess(Object dataMaybeNull) {
                SwingUtilities.invokeLater(() -> {
                    // Copy becomes available only here, after a successful retrieval;
                    // String.valueOf turns a null result into the text "null".
                    jTextAreaBookmark.setText(String.valueOf(dataMaybeNull));
                    jButtonCopyBookmark.setEnabled(true);
                });
            }

            @Override
            public void executeFailure(Object dataMaybeNull) {
                // The area shows only a fixed failure message; the failure data is not displayed.
                SwingUtilities.invokeLater(() -> jTextAreaBookmark.setText(swi.getMessage("bookmark_failed")));
            }
        });
    }

    /**
     * Called by PostSender while the create call runs.
     */
    public void bookmarkHide() {
        // Both methods may be called from a network thread, so the change is handed to the Swing
        // thread; the create button is swapped for the wait label while the create call runs.
        SwingUtilities.invokeLater(() -> {
            jButtonBookmark.setVisible(false);
            jLabelBookmarkWait.setVisible(true);
        });
    }

    /**
     * Reverses bookmarkHide: the wait label is hidden and the create button comes back.
     */
    public void bookmarkShow() {
        SwingUtilities.invokeLater(() -> {
            jLabelBookmarkWait.setVisible(false);
            jButtonBookmark.setVisible(true);
        });
    }

    private void openTransaction() {
        // The centre is read before hiding so that the wizard is placed where this frame was.
        Point center = SWTracker.getCenter(this);
        setVisible(false);
        // Registers this frame as the one the wizard returns to; it is only hidden, so its index
        // and bookmark state remain.
        SWTracker.i().setTransactionWizardReturnJFrame(this);
        // Clears any earlier transaction data before a new wizard starts.
        SWTracker.resetGuiTransactionBean();
        SWTracker.setLocationRecordPosition(center, new TwoArgumentsTransaction());
    }

    /**
     * Forgets the keys and goes back to the wallet list.
     */
    private void lock() {
        Point center = SWTracker.getCenter(this);
        // Dropping the key object from the tracker and resetting the index to 0 means the next
        // unlocked wallet starts at its first address.
        SWTracker.i().setIwk(null);
        SWTracker.i().setCurrentAddressNumber(0);
        // This frame is released, while the list kept by the tracker is reused and moved so that
        // its centre matches this frame's.
        dispose();
        ListWallets listWallets = SWTracker.i().getListWallets();
        listWallets.setVisible(true);
        listWallets.setLocation(SWTracker.getTopLeftCornerFromCenter(center, listWallets));
    }
}

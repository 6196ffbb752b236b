/*
 * Swing form for one payment: a receiver, an amount typed in TKG and a read-only area for
 * feedback. Send checks both inputs and turns the amount into a whole number of smallest units. It
 * then builds a PAY, passes it with the wallet key and current address index held by SWTracker to
 * createGenericTransaction, and stores the result in the shared GuiTransactionBean. That result is
 * posted to the current transactions endpoint, and the node's reply comes back through a callback.
 * Back disposes the form, resets the shared bean and shows the frame that opened the wizard at the
 * same center.
 */
package com.prinovan.takamakachain.utils.simpleWallet.panels.support.transactionWizard;

import static com.prinovan.takamakachain.utils.simpleWallet.panels.support.Rows.addRow;
import static com.prinovan.takamakachain.utils.simpleWallet.panels.support.Rows.label;
import static com.prinovan.takamakachain.utils.simpleWallet.panels.support.Rows.row;

import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.transactions.BuilderITB;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.networking.AsyncActionInterface;
import com.prinovan.takamakachain.utils.networking.PostSender;
import com.prinovan.takamakachain.utils.simpleWallet.SWConst;
import com.prinovan.takamakachain.utils.simpleWallet.SWInt;
import com.prinovan.takamakachain.utils.simpleWallet.SWTracker;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.TkmWallet;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.logging.Level;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The payment form: a receiver address and an amount of green tokens. The payment is signed with
 * the address at the current index and submitted to the node, whose answer is shown.
 */
public class TwoArgumentsTransaction extends JFrame {

    private final SWInt swi = SWInt.i();
    private final JPanel jPanel = new JPanel(new GridBagLayout());
    private final JTextArea jTextAreaTo = new JTextArea(3, 44);
    private final JTextField jTextFieldAmount = new JTextField(20);
    private final JTextArea jTextAreaAnswer = new JTextArea(3, 44);
    /**
     * Kept as a field because send and the failure callback switch it off and on.
     */
    private final JButton jButtonSend = new JButton(swi.getMessage("send"));

    public TwoArgumentsTransaction() {
        GuiTransactionBean gtb = SWTracker.i().getGuiTransactionBean();
        setTitle(swi.getTransactionTypeTag(gtb.getTransactionType()));
        setIconImage(swi.getIconImage());
        // EXIT_ON_CLOSE ends the whole application when this window is closed, unlike Back, which
        // returns to the previous frame.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        jPanel.setBackground(SWConst.DEFAULT_BG);
        jPanel.setBorder(SWConst.getTitledBorderDefault(swi.getTransactionTypeTag(gtb.getTransactionType())));
        jTextAreaTo.setLineWrap(true);
        jTextAreaAnswer.setLineWrap(true);
        jTextAreaAnswer.setEditable(false);
        JButton jButtonPaste = new JButton(swi.getMessage("paste"));
        jButtonPaste.addActionListener(evt -> SWTracker.i().pasteStringToClipboard(jTextAreaTo));
        JButton jButtonBack = new JButton(swi.getMessage("back"));
        jButtonBack.addActionListener(evt -> back());
        jButtonSend.addActionListener(evt -> send());
        addRow(jPanel, label(swi.getMessage("recipient")));
        addRow(jPanel, new JScrollPane(jTextAreaTo));
        addRow(jPanel, row(jButtonPaste));
        addRow(jPanel, row(label(swi.getMessage("amount")), jTextFieldAmount, label("TKG")));
        addRow(jPanel, new JScrollPane(jTextAreaAnswer));
        addRow(jPanel, row(jButtonBack, jButtonSend));
        setContentPane(jPanel);
        pack();
    }




    /**
     * Builds and signs the PAY, then submits it; the node's answer is shown when it comes.
     */
    private void send() {
        GuiTransactionBean gtb = SWTracker.i().getGuiTransactionBean();
        String to = jTextAreaTo.getText().trim();
        BigInteger green;
        try {
            // The typed decimal times NUMBER_OF_ZEROS_SHIFT_DECIMAL must leave no fractional part,
            // else toBigIntegerExact throws ArithmeticException; non-numeric text throws
            // NumberFormatException. Zero and negative amounts pass, since only format and
            // fraction are checked here.
            green = new BigDecimal(jTextFieldAmount.getText().trim())
                    .multiply(new BigDecimal(KeyContexts.NUMBER_OF_ZEROS_SHIFT_DECIMAL)).toBigIntegerExact();
        } catch (ArithmeticException | NumberFormatException ex) {
            jTextAreaAnswer.setText(swi.getMessage("wrong_amount"));
            return;
        }
        // The amount is checked first, so when both inputs are bad only wrong_amount is shown.
        if (to.isEmpty()) {
            jTextAreaAnswer.setText(swi.getMessage("wrong_recipient"));
            return;
        }
        // The bean is updated before signing, so if signing fails it keeps the new receiver and
        // amount beside the previous tbox.
        gtb.setTo(to);
        gtb.setGreenValue(green);
        try {
            // The returned box from verifyTransactionIntegrity, applied to the JSON of the built
            // transaction, is what gets stored and later sent.
            gtb.setTbox(TkmWallet.verifyTransactionIntegrity(TkmTextUtils.toJson(TkmWallet.createGenericTransaction(
                    BuilderITB.pay(null, to, green, BigInteger.ZERO, ""), SWTracker.i().getIwk(), SWTracker.i().getCurrentAddressNumber()))));
        } catch (Exception ex) {
            // Any failure is logged and its text shown; the button stays enabled, so the user can
            // correct and resend.
            Log.logStacktrace(Level.SEVERE, ex);
            jTextAreaAnswer.setText(ex.toString());
            return;
        }
        // Disabled before posting so a second click cannot submit again while waiting; only the
        // failure path re-enables it, so after a success it stays off.
        jButtonSend.setEnabled(false);
        jTextAreaAnswer.setText(swi.getMessage("please_wait"));
        PostSender.submitTransaction(SWTracker.i().getCurrentTransactionsEndpoint().getCreateUrl(), gtb.getTbox(), new AsyncActionInterface() {
            @Override
            public void executeSuccess(Object dataMaybeNull) {
                // the node answers 200 with {"TxIsVerified":"true"} or "false"
                if (String.valueOf(dataMaybeNull).contains("\"TxIsVerified\":\"true\"")) {
                    answer(swi.getMessage("transaction_sent"), dataMaybeNull);
                } else {
                    // A refused reply reuses the failure path so the send button comes back.
                    executeFailure(dataMaybeNull);
                }
            }

            @Override
            public void executeFailure(Object dataMaybeNull) {
                // Null means no answer arrived; any other reply is shown under
                // transaction_refused.
                answer(swi.getMessage(dataMaybeNull == null ? "node_unreachable" : "transaction_refused"), dataMaybeNull);
                SwingUtilities.invokeLater(() -> jButtonSend.setEnabled(true));
            }
        });
    }

    private void answer(String text, Object nodeAnswer) {
        // Runs through invokeLater so the text area is changed on the Swing event thread, whatever
        // thread the callback uses; a null reply adds no second line.
        SwingUtilities.invokeLater(() -> jTextAreaAnswer.setText(text + (nodeAnswer == null ? "" : "\n" + nodeAnswer)));
    }

    /**
     * Back to the screen that opened the form.
     */
    private void back() {
        // The center is read before dispose, so the returning frame can be placed on the same
        // spot.
        Point center = SWTracker.getCenter(this);
        dispose();
        SWTracker.resetGuiTransactionBean();
        JFrame back = SWTracker.i().getTransactionWizardReturnJFrame();
        back.setVisible(true);
        back.setLocation(SWTracker.getTopLeftCornerFromCenter(center, back));
    }
}

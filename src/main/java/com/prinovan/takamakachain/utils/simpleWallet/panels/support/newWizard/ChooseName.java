/*
 * Collects a display name, a cypher, the password twice and, when the recover box is ticked, the
 * recovery words. On create it writes a keystore into the default wallet folder and a .userWallet
 * JSON file that embeds it into the user wallets folder. The checks run first and stop at the
 * first failure with a hint. The keystore is then made by one of three paths, read back whole and
 * wrapped in a UserWalletBean. After success the form is locked and the tracker gets a fresh
 * NewWalletBean, and back disposes this frame and refreshes the shared wallet list.
 */
package com.prinovan.takamakachain.utils.simpleWallet.panels.support.newWizard;

import static com.prinovan.takamakachain.utils.simpleWallet.panels.support.Rows.addRow;
import static com.prinovan.takamakachain.utils.simpleWallet.panels.support.Rows.label;
import static com.prinovan.takamakachain.utils.simpleWallet.panels.support.Rows.row;

import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.simpleWallet.SWConst;
import com.prinovan.takamakachain.utils.simpleWallet.SWInt;
import com.prinovan.takamakachain.utils.simpleWallet.SWTracker;
import com.prinovan.takamakachain.utils.simpleWallet.panels.ListWallets;
import com.prinovan.takamakachain.utils.simpleWallet.panels.support.NewWalletBean;
import com.prinovan.takamakachain.utils.simpleWallet.panels.support.UserWalletBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCED25519;
import com.prinovan.takamakachain.wallet.InstanceWalletKeyStoreBCQTESLAPSSC1;
import com.prinovan.takamakachain.wallet.WalletHelper;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * New-wallet screen: a name, a cypher and a password, then either a new wallet (whose recovery
 * words are shown once) or one recovered from its words. The keystore goes to the wallets folder
 * and its .userWallet file to the user wallets folder, so the list shows it after a refresh.
 */
public class ChooseName extends JFrame {

    private final SWInt swi = SWInt.i();
    private final JPanel jPanel = new JPanel(new GridBagLayout());
    private final JTextField jTextFieldName = new JTextField(30);
    /**
     * Offers every WalletCypher value; in create, any value other than BCQTESLA_PS_1 makes an
     * Ed25519 keystore when not recovering.
     */
    private final JComboBox<KeyContexts.WalletCypher> jComboBoxCypher = new JComboBox<>(KeyContexts.WalletCypher.values());
    private final JPasswordField jPasswordField1 = new JPasswordField();
    private final JPasswordField jPasswordField2 = new JPasswordField();
    private final JCheckBox jCheckBoxRecover = new JCheckBox(swi.getMessage("recover_words"));
    /**
     * Holds the typed words when recovering and shows the new words after a creation; it is
     * editable only while the recover box is ticked.
     */
    private final JTextArea jTextAreaWords = new JTextArea(4, 30);
    private final JLabel jLabelHint = label(" ");
    private final JButton jButtonCreate = new JButton(swi.getMessage("bt_create"));
    private final JButton jButtonBack = new JButton(swi.getMessage("back"));

    public ChooseName() {
        setTitle(swi.getMessage("new_wallet"));
        setIconImage(swi.getIconImage());
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        jPanel.setBackground(SWConst.DEFAULT_BG);
        jPanel.setBorder(SWConst.getTitledBorderDefault(swi.getMessage("new_wallet")));
        jTextAreaWords.setLineWrap(true);
        jTextAreaWords.setWrapStyleWord(true);
        jTextAreaWords.setEditable(false);
        jCheckBoxRecover.setBackground(SWConst.CHECKBOX_BG);
        jCheckBoxRecover.setForeground(SWConst.TEXT_FG);
        // Toggling clears the area, so words typed in recover mode don't stay when switching back,
        // and the create button's text follows the mode.
        jCheckBoxRecover.addActionListener(evt -> {
            boolean recover = jCheckBoxRecover.isSelected();
            jTextAreaWords.setEditable(recover);
            jTextAreaWords.setText("");
            jButtonCreate.setText(swi.getMessage(recover ? "recover_words" : "bt_create"));
        });
        jButtonCreate.addActionListener(evt -> create());
        jButtonBack.addActionListener(evt -> back());
        addRow(jPanel, label(swi.getMessage("wallet_name")));
        addRow(jPanel, jTextFieldName);
        addRow(jPanel, label(swi.getMessage("cypher")));
        addRow(jPanel, jComboBoxCypher);
        addRow(jPanel, label(swi.getMessage("password_tip")));
        addRow(jPanel, jPasswordField1);
        addRow(jPanel, label(swi.getMessage("confirm_password")));
        addRow(jPanel, jPasswordField2);
        addRow(jPanel, jCheckBoxRecover);
        addRow(jPanel, new JScrollPane(jTextAreaWords));
        // One line for the check and result messages of create.
        addRow(jPanel, jLabelHint);
        JPanel buttons = new JPanel();
        buttons.setBackground(SWConst.DEFAULT_BG);
        buttons.add(jButtonBack);
        buttons.add(jButtonCreate);
        addRow(jPanel, buttons);
        setContentPane(jPanel);
        pack();
    }



    /**
     * Makes the keystore (new, or from the words), then its .userWallet file.
     */
    private void create() {
        // The name is trimmed, so a name of only spaces counts as empty; the password is not
        // trimmed.
        String name = jTextFieldName.getText().trim();
        String pass = new String(jPasswordField1.getPassword());
        KeyContexts.WalletCypher cypher = (KeyContexts.WalletCypher) jComboBoxCypher.getSelectedItem();
        // Split on any run of whitespace after trimming, so line breaks and double spaces between
        // words don't matter; an empty area gives a one-element list holding an empty string,
        // which the integrity check then judges.
        List<String> words = jCheckBoxRecover.isSelected()
                ? new ArrayList<>(Arrays.asList(jTextAreaWords.getText().trim().split("\\s+"))) : null;
        if (name.isEmpty()) {
            jLabelHint.setText(swi.getMessage("empty_name"));
            return;
        }
        // An empty password is refused with the same hint as a mismatch.
        if (pass.isEmpty() || !pass.equals(new String(jPasswordField2.getPassword()))) {
            jLabelHint.setText(swi.getMessage("passwords_differ"));
            return;
        }
        if (words != null && !WalletHelper.verifyWordsIntegrity(words)) {
            jLabelHint.setText(swi.getMessage("wrong_words"));
            return;
        }
        // The tracker's shared bean is filled before any file is written; setWords(null) makes
        // isRecover false for a new wallet.
        NewWalletBean nwb = SWTracker.i().getNewWalletBean();
        nwb.setWalletName(name);
        nwb.setCypher(cypher);
        nwb.setWords(words);
        String internalName = UserWalletBean.newInternalName();
        // substring(0, 40) is the internal name without its .userWallet extension, since 16 random
        // characters, 13 time digits and 11 more random characters come before it.
        String wName = internalName.substring(0, 40);
        Path walletDir = FileHelper.getDefaultWalletDirectoryPath();
        try {
            // Each branch must leave wName plus the wallet extension in walletDir, because the
            // next step reads that file back; recovery builds it from the words with the chosen
            // cypher.
            if (nwb.isRecover()) {
                WalletHelper.importKeyFromWords(words, walletDir, wName + DefaultInitParameters.WALLET_EXTENSION, cypher, pass);
            } else if (cypher == KeyContexts.WalletCypher.BCQTESLA_PS_1) {
                new InstanceWalletKeyStoreBCQTESLAPSSC1(wName, pass);
            } else {
                new InstanceWalletKeyStoreBCED25519(wName, pass);
            }
            // The whole keystore text is stored in the .userWallet JSON as encryptedWallet.
            String encryptedWallet = FileHelper.readStringFromFile(walletDir.resolve(wName + DefaultInitParameters.WALLET_EXTENSION));
            UserWalletBean uwb = new UserWalletBean(internalName, name, cypher, encryptedWallet);
            // Written last, so an earlier failure leaves no .userWallet file for the list, though
            // a keystore may already have been written.
            FileHelper.writeStringToFile(FileHelper.getUserWalletsDirectoryPath(), internalName, TkmTextUtils.toJson(uwb), false);
            if (nwb.isRecover()) {
                jLabelHint.setText(swi.getMessage("wallet_recovered"));
            } else {
                // For a new wallet the words are read from the keystore just made and shown here;
                // for a recovery the typed words stay in the area.
                jTextAreaWords.setText(WalletHelper.getRecoveryWords(wName, pass));
                jLabelHint.setText(swi.getMessage("backup_words"));
            }
            // After success the form is locked, so a second click cannot make another wallet; only
            // Back is left.
            jTextAreaWords.setEditable(false);
            jButtonCreate.setEnabled(false);
            jCheckBoxRecover.setEnabled(false);
            // A new bean clears the name, cypher and words for the next run of the wizard.
            SWTracker.i().setNewWalletBean(new NewWalletBean());
        } catch (Exception ex) {
            Log.logStacktrace(Level.SEVERE, ex);
            // Any failure in the file steps shows its message after the hint, and the form stays
            // usable for another try.
            jLabelHint.setText(swi.getMessage("wallet_not_created") + " " + ex.getMessage());
        }
    }

    /**
     * Back to the wallet list, refreshed.
     */
    private void back() {
        // The list is refreshed before it is shown, so the new wallet appears, and it is placed so
        // that its centre matches this frame's.
        Point center = SWTracker.getCenter(this);
        dispose();
        ListWallets listWallets = SWTracker.i().getListWallets();
        listWallets.doWalletListRefresh();
        listWallets.setVisible(true);
        listWallets.setLocation(SWTracker.getTopLeftCornerFromCenter(center, listWallets));
    }
}

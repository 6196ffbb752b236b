/*
 * A window that shows one error message in a read-only, wrapping text area above a Close button,
 * for errors after which the wallet cannot go on. Both ways of closing end the program. A caller
 * builds it, puts the text in with setMessage and then makes it visible, because the constructor
 * packs and centres the frame but never shows it.
 */
package com.prinovan.takamakachain.utils.simpleWallet.panels.support;

import com.prinovan.takamakachain.utils.simpleWallet.SWConst;
import com.prinovan.takamakachain.utils.simpleWallet.SWInt;
import java.awt.BorderLayout;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Shows an error after which the wallet can not go on; closing it ends the program.
 */
public class CriticalErrorPanel extends JFrame {

    private final JTextArea jTextAreaMessage = new JTextArea(6, 40);

    public CriticalErrorPanel() {
        setTitle(SWInt.i().getMessage("critical_error"));
        setIconImage(SWInt.i().getIconImage());
        // Closing the window exits the JVM with status 0, while the Close button below exits with
        // status 1.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBackground(SWConst.DEFAULT_BG);
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8),
                SWConst.getTitledBorderLower(SWInt.i().getMessage("critical_error"), SWConst.BORDER_ERR)));
        jTextAreaMessage.setEditable(false);
        jTextAreaMessage.setLineWrap(true);
        jTextAreaMessage.setWrapStyleWord(true);
        panel.add(new JScrollPane(jTextAreaMessage), BorderLayout.CENTER);
        JButton jButtonClose = new JButton(SWInt.i().getMessage("close"));
        jButtonClose.addActionListener(evt -> System.exit(1));
        panel.add(jButtonClose, BorderLayout.SOUTH);
        setContentPane(panel);
        // pack sizes the frame to the 6x40 text area before any message is set, so a long message
        // scrolls inside the area instead of growing the window.
        pack();
        // A null reference component centres the frame on the screen.
        setLocationRelativeTo(null);
    }

    public void setMessage(String message) {
        jTextAreaMessage.setText(message);
    }
}

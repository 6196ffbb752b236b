package com.prinovan.takamakachain.utils.simpleWallet.panels.support;

import com.prinovan.takamakachain.utils.simpleWallet.SWConst;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The wallet screens' layout: one component a row of a GridBagLayout panel, stretched to its width.
 */
public class Rows {

    public static JLabel label(String text) {
        JLabel l = new JLabel(text);
        l.setForeground(SWConst.TEXT_FG);
        return l;
    }

    public static JPanel row(Component... components) {
        JPanel p = new JPanel();
        p.setBackground(SWConst.DEFAULT_BG);
        for (Component c : components) {
            p.add(c);
        }
        return p;
    }

    public static void addRow(JPanel panel, Component c) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = panel.getComponentCount();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets = new Insets(3, 6, 3, 6);
        // a longer text set later must not shrink the rows to their minimum sizes
        c.setMinimumSize(c.getPreferredSize());
        panel.add(c, gbc);
    }
}

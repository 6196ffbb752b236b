/*
 * Shared Swing styling for the wallet windows: colours for backgrounds, borders and text, one bold
 * 12-point Dialog title font, and factory methods that build titled borders with the title at the
 * left and top in that font. The two one-argument shortcuts fix both the frame style and the title
 * colour, so a panel picks its look by choosing a method instead of passing a colour.
 */
package com.prinovan.takamakachain.utils.simpleWallet;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class SWConst {

    /**
     * All four background constants hold the same RGB value, so changing only one of them makes
     * that part of the palette differ from the rest.
     */
    public static final Color DEFAULT_BG = new Color(19, 53, 80);
    public static final Color LIGHT_BG = new Color(19, 53, 80);
    public static final Color BUTTONS_BG = new Color(19, 53, 80);
    public static final Color CHECKBOX_BG = new Color(19, 53, 80);
    public static final Color BORDER_NORMAL = Color.LIGHT_GRAY;
    public static final Color BORDER_HI = Color.GREEN;
    public static final Color BORDER_ERR = Color.RED;

    public static final Color TEXT_FG = Color.WHITE;
    public static final Color TEXT_DISABLED = Color.GRAY;
    public static final Color TEXT_HI = Color.GREEN;
    public static final Color TEXT_FG_DARK = Color.BLACK;

    public static final Font TITLE_DEFAULT = new Font("Dialog", Font.BOLD, 12);

    public static TitledBorder getTitledBorderLower(String text, Color c) {

        return BorderFactory.createTitledBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED),
                text, TitledBorder.LEFT, TitledBorder.TOP, TITLE_DEFAULT, c);
    }

    public static TitledBorder getTitledBorderEtchedLower(String text, Color c) {

        return BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
                text, TitledBorder.LEFT, TitledBorder.TOP, TITLE_DEFAULT, c);
    }

    /**
     * The default look pairs an etched frame with white title text, while getTitledBorderHI below
     * uses a bevelled frame with green text.
     */
    public static TitledBorder getTitledBorderDefault(String text) {

        return getTitledBorderEtchedLower(text, TEXT_FG);
    }

    public static TitledBorder getTitledBorderHI(String text) {

        return getTitledBorderLower(text, TEXT_HI);
    }
}

package com.prinovan.takamakachain.utils.simpleWallet.panels.support.identicon;

import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.utils.Log;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Identicons: a picture drawn from the hash of a text, so that the same address always looks the
 * same and a different one looks different.
 */
public class IdentiColorHelper {

    private static final int SIZE = 128;
    private static final int CELLS = 8;

    /**
     * A 128x128 icon: an 8x8 grid, mirrored left to right, whose cells and colour come from the
     * SHA3-256 of the text.
     */
    public static Icon getAvatarByString128Icon(String text) {
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, SIZE, SIZE);
        try {
            byte[] hash = MessageDigest.getInstance("SHA3-256").digest(String.valueOf(text).getBytes(FixedParameters.CHARSET));
            g.setColor(new Color(hash[0] & 0xff, hash[1] & 0xff, hash[2] & 0xff).darker());
            int cell = SIZE / CELLS;
            for (int y = 0; y < CELLS; y++) {
                for (int x = 0; x < CELLS / 2; x++) {
                    int bit = y * CELLS / 2 + x;
                    if ((hash[3 + bit / 8] >> (bit % 8) & 1) == 1) {
                        g.fillRect(x * cell, y * cell, cell, cell);
                        g.fillRect((CELLS - 1 - x) * cell, y * cell, cell, cell);
                    }
                }
            }
        } catch (NoSuchAlgorithmException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
        }
        g.dispose();
        return new ImageIcon(image);
    }
}

/*
 * Supplies localized UI strings and the application icon through a singleton that is created
 * lazily. The locale and the message bundle live in static fields guarded by LOCALE_LOCK.
 * getMessage reloads the bundle for the current locale on every call, so text follows the latest
 * setLocale. The first call to i() builds the instance, which switches the locale to the JVM
 * default and loads the icon from the classpath.
 */
package com.prinovan.takamakachain.utils.simpleWallet;

import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.utils.Log;

import java.awt.Image;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.ImageIcon;

public class SWInt {

    private static Locale locale = Locale.US;
    private static final Object LOCALE_LOCK = new Object();
    private static final String BUNDLE_NAME = "messages";
    /**
     * Loaded when the class is initialized, for the US locale; ResourceBundle.getBundle throws
     * MissingResourceException if no messages bundle can be found.
     */
    private static ResourceBundle rbMessages = ResourceBundle.getBundle(BUNDLE_NAME, locale);
    private static Image iconImage = null;

    private SWInt() {
        locale = Locale.getDefault();
        iconImage = new ImageIcon(getClass().getResource("/favicon_takamaka.png")).getImage();
    }

    private static class InterInit {

        public static final SWInt I = new SWInt();
    }

    public Image getIconImage() {
        return iconImage;
    }

    public static SWInt i() {
        return InterInit.I;
    }

    public Locale getCurrentLocale() {
        synchronized (LOCALE_LOCK) {
            return locale;
        }
    }

    public void setLocale(Locale locale) {
        synchronized (LOCALE_LOCK) {
            SWInt.locale = locale;
            rbMessages = ResourceBundle.getBundle(BUNDLE_NAME, locale);
        }
    }

    public String getCurrentLocaleString() {
        synchronized (LOCALE_LOCK) {
            return locale.toString();
        }
    }

    private void loadLC() {
        rbMessages = ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }

    /**
     * Holding the lock across the reload and the lookup keeps a concurrent setLocale from swapping
     * the bundle halfway through; getString throws MissingResourceException for an unknown key.
     */
    public String getMessage(String key) {
        synchronized (LOCALE_LOCK) {
            loadLC();
            return rbMessages.getString(key);
        }
    }

    /**
     * Only PAY has a message key; every other type logs a SEVERE entry and returns a fixed,
     * untranslated placeholder.
     */
    public String getTransactionTypeTag(KeyContexts.TransactionType tt) {
        switch (tt) {
            case PAY:
                return getMessage("choose_transaction_pay");
            default:
                Log.log(Level.SEVERE, "NOT YET IMPLEMENTED");
                return "not yet defined";
        }
    }
}

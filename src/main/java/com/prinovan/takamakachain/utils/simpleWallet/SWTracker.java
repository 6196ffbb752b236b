/*
 * Holds the wallet GUI's shared state in static fields reached through a singleton that is built
 * lazily: the keystore handle, wallet beans, the selected address, endpoint choices, bookmark maps
 * and stored frames. The accessors are instance methods, yet all of them read and write the same
 * static fields, so every caller of i() sees one shared state. Only some accessors take SWTLOCK;
 * the rest use plain field access. Static helpers centre a child frame on a parent point and track
 * the last position a window moved to. Instance helpers copy text to the system clipboard or read
 * it back.
 */
package com.prinovan.takamakachain.utils.simpleWallet;

import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.utils.F;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.simpleWallet.panels.ListWallets;
import com.prinovan.takamakachain.utils.simpleWallet.panels.support.ComboItemSettingsBookmarkUrl;
import com.prinovan.takamakachain.utils.simpleWallet.panels.support.FavouriteToBookmark;
import com.prinovan.takamakachain.utils.simpleWallet.panels.support.NewWalletBean;
import com.prinovan.takamakachain.utils.simpleWallet.panels.support.UserWalletBean;
import com.prinovan.takamakachain.utils.simpleWallet.panels.support.transactionWizard.GuiTransactionBean;
import com.prinovan.takamakachain.utils.simpleWallet.panels.support.transactionWizard.TwoArgumentsTransaction;
import com.prinovan.takamakachain.wallet.InstanceWalletKeystoreInterface;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.JTextArea;

public class SWTracker {

    private static ListWallets listWallets = null;
    private static final Object SWTLOCK = new Object();
    private static NewWalletBean nwb = null;
    private static Point wPosition = null;
    /**
     * Wallet beans keyed by string and kept in sorted key order by the skip-list map; setUwb
     * replaces the whole map instead of merging into it.
     */
    private static ConcurrentSkipListMap<String, UserWalletBean> uwb = new ConcurrentSkipListMap<>();

    private static InstanceWalletKeystoreInterface iwk;
    private static UserWalletBean selectedUWB;
    private static int currentAddressNumber = 0;
    /**
     * The current bookmark, API and transaction endpoints start from the DefaultInitParameters
     * defaults, so they are usable before any settings are applied.
     */
    private static ComboItemSettingsBookmarkUrl currentBookmarkUrl = DefaultInitParameters.DEFAULT_BOOKMARK_URL;
    private static ComboItemSettingsBookmarkUrl currentApiUrl = DefaultInitParameters.DEFAULT_API_URL;
    private static ComboItemSettingsBookmarkUrl currentTransactionsEndpoint = DefaultInitParameters.DEFAULT_SEND_TRANSACTION_URL;
    private static JFrame settingsReturnJFrame;
    private static JFrame transactionWizardReturnJFrame;
    /**
     * These three option maps, like bookmarksToAddresses below, stay null until their setters run,
     * so their getters return null before then.
     */
    private static ConcurrentSkipListMap<String, ComboItemSettingsBookmarkUrl> bookmarksUrlShortener;
    private static ConcurrentSkipListMap<String, ComboItemSettingsBookmarkUrl> sendTransactionUrl;
    private static ConcurrentSkipListMap<String, ComboItemSettingsBookmarkUrl> apiUrl;
    private static GuiTransactionBean guiTransactionBean = null;
    private static TwoArgumentsTransaction twoArgumentsTransactionReturnJFrame;
    private static ConcurrentSkipListMap<String, FavouriteToBookmark> bookmarksToAddresses;
    private static JFrame confirmAndSubmitReturnJFrame;

    public JFrame getConfirmAndSubmitReturnJFrame() {
        return confirmAndSubmitReturnJFrame;
    }

    public void setConfirmAndSubmitReturnJFrame(JFrame confirmAndSubmitReturnJFrame) {
        SWTracker.confirmAndSubmitReturnJFrame = confirmAndSubmitReturnJFrame;
    }

    public ComboItemSettingsBookmarkUrl getCurrentApiUrl() {
        return currentApiUrl;
    }

    public void setCurrentApiUrl(ComboItemSettingsBookmarkUrl currentApiUrl) {
        SWTracker.currentApiUrl = currentApiUrl;
    }

    public ConcurrentSkipListMap<String, ComboItemSettingsBookmarkUrl> getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(ConcurrentSkipListMap<String, ComboItemSettingsBookmarkUrl> apiUrl) {
        SWTracker.apiUrl = apiUrl;
    }

    /**
     * Appends the literal segment balanceof/ to the current API base, so the base must end in a
     * slash: a base ending /api/ gives /api/balanceof/, while one ending /api gives
     * /apibalanceof/. A malformed URL is logged and null is returned, which callers have to check.
     */
    public URL getBalanceEndpoint() {
        try {
            return new URL(currentApiUrl.getCreateUrl() + "balanceof/");
        } catch (MalformedURLException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
            return null;
        }
    }

    /**
     * Reads the request key from the same currentApiUrl entry that getBalanceEndpoint builds its
     * URL from, so the key and the endpoint stay paired.
     */
    public String getBalanceKey() {
        return currentApiUrl.getReqKey();
    }

    public ComboItemSettingsBookmarkUrl getCurrentTransactionsEndpoint() {
        return currentTransactionsEndpoint;
    }

    public void setCurrentTransactionsEndpoint(ComboItemSettingsBookmarkUrl currentTransactionsEndpoint) {
        SWTracker.currentTransactionsEndpoint = currentTransactionsEndpoint;
    }

    public ConcurrentSkipListMap<String, ComboItemSettingsBookmarkUrl> getBookmarksUrlShortener() {
        return bookmarksUrlShortener;
    }

    public void setBookmarksUrlShortener(ConcurrentSkipListMap<String, ComboItemSettingsBookmarkUrl> bookmarksUrlShortener) {
        SWTracker.bookmarksUrlShortener = bookmarksUrlShortener;
    }

    public ConcurrentSkipListMap<String, ComboItemSettingsBookmarkUrl> getSendTransactionUrl() {
        return sendTransactionUrl;
    }

    public void setSendTransactionUrl(ConcurrentSkipListMap<String, ComboItemSettingsBookmarkUrl> sendTransactionUrl) {
        SWTracker.sendTransactionUrl = sendTransactionUrl;
    }

    public ConcurrentSkipListMap<String, FavouriteToBookmark> getBookmarksToAddresses() {
        return bookmarksToAddresses;
    }

    public void setBookmarksToAddresses(ConcurrentSkipListMap<String, FavouriteToBookmark> bookmarksToAddresses) {
        SWTracker.bookmarksToAddresses = bookmarksToAddresses;
    }

    public static TwoArgumentsTransaction getTwoArgumentsTransactionReturnJFrame() {
        return twoArgumentsTransactionReturnJFrame;
    }

    public static void setTwoArgumentsTransactionReturnJFrame(TwoArgumentsTransaction twoArgumentsTransactionReturnJFrame) {
        SWTracker.twoArgumentsTransactionReturnJFrame = twoArgumentsTransactionReturnJFrame;
    }

    public GuiTransactionBean getGuiTransactionBean() {
        return guiTransactionBean;
    }

    public void setGuiTransactionBean(GuiTransactionBean guiTransactionBean) {
        SWTracker.guiTransactionBean = guiTransactionBean;
    }

    public JFrame getTransactionWizardReturnJFrame() {
        return transactionWizardReturnJFrame;
    }

    public void setTransactionWizardReturnJFrame(JFrame transactionWizardReturnJFrame) {
        SWTracker.transactionWizardReturnJFrame = transactionWizardReturnJFrame;
    }

    /**
     * Alias of getBookmarksUrlShortener; this getter and setter pair reads and writes the same
     * bookmarksUrlShortener field.
     */
    public ConcurrentSkipListMap<String, ComboItemSettingsBookmarkUrl> getBookmarks() {
        return bookmarksUrlShortener;
    }

    public void setBookmarks(ConcurrentSkipListMap<String, ComboItemSettingsBookmarkUrl> bookmarksUrlShortener) {
        SWTracker.bookmarksUrlShortener = bookmarksUrlShortener;
    }

    public JFrame getSettingsReturnJFrame() {
        return settingsReturnJFrame;
    }

    public void setSettingsReturnJFrame(JFrame settingsReturnJFrame) {
        SWTracker.settingsReturnJFrame = settingsReturnJFrame;
    }

    public ComboItemSettingsBookmarkUrl getCurrentBookmarkUrl() {
        return currentBookmarkUrl;
    }

    public void setCurrentBookmarkUrl(ComboItemSettingsBookmarkUrl currentBookmarkUrl) {
        SWTracker.currentBookmarkUrl = currentBookmarkUrl;
    }

    public int getCurrentAddressNumber() {
        return currentAddressNumber;
    }

    public void setCurrentAddressNumber(int currentAddressNumber) {
        SWTracker.currentAddressNumber = currentAddressNumber;
    }

    public UserWalletBean getSelectedUWB() {
        return selectedUWB;
    }

    public void setSelectedUWB(UserWalletBean selectedUWB) {
        SWTracker.selectedUWB = selectedUWB;
    }

    /**
     * SWTLOCK guards only iwk, uwb, listWallets and the getNewWalletBean/setNewWalletBean pair;
     * getNwb and setNwb reach the same nwb field without taking it.
     */
    public InstanceWalletKeystoreInterface getIwk() {
        synchronized (SWTLOCK) {
            return iwk;
        }
    }

    public void setIwk(InstanceWalletKeystoreInterface iwk) {
        synchronized (SWTLOCK) {
            SWTracker.iwk = iwk;
        }
    }

    public ConcurrentSkipListMap<String, UserWalletBean> getUwb() {
        synchronized (SWTLOCK) {
            return uwb;
        }
    }

    public void setUwb(ConcurrentSkipListMap<String, UserWalletBean> uwb) {
        synchronized (SWTLOCK) {
            SWTracker.uwb = uwb;
        }
    }

    /**
     * Each call registers another listener, so enrolling one frame twice makes every move of that
     * frame be recorded twice. The other three events only pass a fixed tag to F.b.
     */
    public static void recordWindowPosition(JFrame jf) {
        jf.addComponentListener(new ComponentListener() {
            @Override
            public void componentResized(ComponentEvent e) {
                F.b("resized");
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                // Every enrolled frame writes to this single static field, so wPosition holds the
                // position of whichever frame moved last.
                SWTracker.wPosition = jf.getLocationOnScreen();
                F.b("moved " + wPosition.toString());
            }

            @Override
            public void componentShown(ComponentEvent e) {
                F.b("SHOW");
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                F.b("HIDDEN");
            }
        });
    }

    /**
     * Adds half the width and half the height to the on-screen corner, using integer division: a
     * 400x300 frame at (100, 200) gives (300, 350). getLocationOnScreen throws
     * IllegalComponentStateException unless the frame is showing.
     */
    public static Point getCenter(JFrame jf) {
        Point locationOnScreen = jf.getLocationOnScreen();
        int x = locationOnScreen.x + jf.getWidth() / 2;
        int y = locationOnScreen.y + jf.getHeight() / 2;
        return new Point(x, y);
    }

    /**
     * Inverse of getCenter, with only y clamped so the frame's top edge is never placed above
     * zero; x can still be negative. A 400x300 frame centred at (300, 100) gives x = 100 and y =
     * -50, which is clamped to 0.
     */
    public static Point getTopLeftCornerFromCenter(Point center, JFrame jf) {
        int x = center.x - jf.getWidth() / 2;
        int y = center.y - jf.getHeight() / 2;
        if (y < 0) {
            y = 0;
        }
        return new Point(x, y);
    }

    /**
     * Treats parent as the centre point for child. The child is shown before it is moved, and it
     * is then enrolled in position tracking so that later moves update wPosition.
     */
    public static void setLocationRecordPosition(Point parent, JFrame child) {
        F.b("parent " + parent.toString());
        child.setVisible(true);
        child.setLocation(getTopLeftCornerFromCenter(parent, child));
        recordWindowPosition(child);
    }

    public NewWalletBean getNwb() {
        return nwb;
    }

    public void setNwb(NewWalletBean nwb) {
        SWTracker.nwb = nwb;
    }

    public static Point getwPosition() {
        return wPosition;
    }

    public static void setwPosition(Point wPosition) {
        SWTracker.wPosition = wPosition;
    }

    /**
     * Replaces the transaction bean with a new one, discarding the previous bean's state; the
     * constructor also calls this.
     */
    public static void resetGuiTransactionBean() {
        guiTransactionBean = new GuiTransactionBean();
    }

    /**
     * Runs once, on the first i() call; until then nwb and guiTransactionBean stay null, unless
     * resetGuiTransactionBean was called directly.
     */
    private SWTracker() {
        nwb = new NewWalletBean();
        resetGuiTransactionBean();
    }

    /**
     * Holder class: the JVM initializes it on first access from i(), and class-initialization
     * locking ensures the single SWTracker is created once.
     */
    private static class SWT {

        public static final SWTracker I = new SWTracker();
    }

    public void setListWallets(ListWallets lw) {
        synchronized (SWTLOCK) {
            listWallets = lw;
        }
    }

    public ListWallets getListWallets() {
        synchronized (SWTLOCK) {
            return listWallets;
        }
    }

    public static SWTracker i() {
        return SWT.I;
    }

    public NewWalletBean getNewWalletBean() {
        synchronized (SWTLOCK) {
            return nwb;
        }
    }

    public void setNewWalletBean(NewWalletBean nwb) {
        synchronized (SWTLOCK) {
            SWTracker.nwb = nwb;
        }
    }

    /**
     * Toolkit.getSystemClipboard throws HeadlessException when no display is available, so the
     * clipboard helpers below need a graphical environment.
     */
    public Clipboard getClipboard() {

        Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
        return defaultToolkit.getSystemClipboard();
    }

    /**
     * Replaces the clipboard contents with text; the null owner means nothing is notified when
     * another application later takes over the clipboard.
     */
    public void copyStringToClipboard(String text) {

        Clipboard clipboard = getClipboard();
        StringSelection stringSelection = new StringSelection(text);
        clipboard.setContents(stringSelection, null);
    }

    /**
     * Reads from the system clipboard and writes into target, replacing all of its text. Contents
     * that have no string flavour are ignored silently, and read failures are only logged, which
     * leaves target unchanged.
     */
    public void pasteStringToClipboard(JTextArea target) {
        Clipboard clipboard = getClipboard();
        Transferable contents = clipboard.getContents(null);
        if (contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            try {
                target.setText((String) contents.getTransferData(DataFlavor.stringFlavor));
            } catch (UnsupportedFlavorException | IOException ex) {
                Log.logStacktrace(Level.SEVERE, ex, FixedParameters.LogType.LOGGER);
            }
        }

    }

}

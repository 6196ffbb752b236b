package com.prinovan.takamakachain.utils.simpleWallet.panels.support;

/**
 * An entry of the wallet list: the label shown by the combo box (HTML allowed) and the internal
 * name of the wallet it stands for.
 */
public class ComboItem {

    private final String label;
    private final String wInternal;

    public ComboItem(String label, String wInternal) {
        this.label = label;
        this.wInternal = wInternal;
    }

    public String getwInternal() {
        return wInternal;
    }

    /**
     * The default combo renderer shows this text.
     */
    @Override
    public String toString() {
        return label;
    }
}

package com.prinovan.takamakachain.utils.simpleWallet.panels.support;

import java.io.Serializable;

/**
 * An address-book entry: a name and the hex bookmark of the address it stands for.
 */
public class FavouriteToBookmark implements Serializable {

    private final String name;
    private final String hexBookmark;

    public FavouriteToBookmark(String name, String hexBookmark) {
        this.name = name;
        this.hexBookmark = hexBookmark;
    }

    public String getName() {
        return name;
    }

    public String getHexBookmark() {
        return hexBookmark;
    }
}

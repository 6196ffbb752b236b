package com.prinovan.takamakachain.utils.networking;

import java.io.Serializable;

/**
 * A bookmark of a long address: the URL of the service that gives the address back and the hex
 * hash (Hash384ToHex) of that address. Its JSON, hex-encoded, is what a user passes around.
 */
public class BookmarkBean implements Serializable {

    private String apiUrl;
    private String bookmark;

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getBookmark() {
        return bookmark;
    }

    public void setBookmark(String bookmark) {
        this.bookmark = bookmark;
    }
}

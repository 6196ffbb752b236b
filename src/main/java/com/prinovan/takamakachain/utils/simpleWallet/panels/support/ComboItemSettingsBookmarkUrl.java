package com.prinovan.takamakachain.utils.simpleWallet.panels.support;

import java.io.Serializable;

/**
 * A service entry of the wallet settings: the URL of its create (or main) call, the URL prefix to
 * which a hash is appended to retrieve, and the form key of the request body.
 */
public class ComboItemSettingsBookmarkUrl implements Serializable {

    private final String label;
    private final String createUrl;
    private final String retriveUrl;
    private final String reqKey;

    public ComboItemSettingsBookmarkUrl(String label, String createUrl, String retriveUrl, String reqKey) {
        this.label = label;
        this.createUrl = createUrl;
        this.retriveUrl = retriveUrl;
        this.reqKey = reqKey;
    }

    public String getCreateUrl() {
        return createUrl;
    }

    public String getRetriveUrl() {
        return retriveUrl;
    }

    public String getReqKey() {
        return reqKey;
    }

    @Override
    public String toString() {
        return label;
    }
}

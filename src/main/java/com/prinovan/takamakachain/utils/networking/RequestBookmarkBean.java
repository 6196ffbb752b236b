package com.prinovan.takamakachain.utils.networking;

import java.io.Serializable;

/**
 * The body of a bookmark create call: a transaction signed by the address to bookmark and the
 * URL of the service that will give the address back.
 */
public class RequestBookmarkBean implements Serializable {

    private String transactionJson;
    private String apiUrl;

    public String getTransactionJson() {
        return transactionJson;
    }

    public void setTransactionJson(String transactionJson) {
        this.transactionJson = transactionJson;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }
}

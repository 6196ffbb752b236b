package com.prinovan.takamaka.replica.async;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.index.IndexResponse;

/**
 * Index callback: a failure only prints a line with the exception's message to stderr.
 */
public class TransactionsIndexListener implements ActionListener<IndexResponse> {
    @Override
    public void onFailure(Exception e) {
        System.err.println("Transaction not indexed in elastichsearch: " + e.getMessage());
    }

    /**
     * A successful index response needs no action.
     */
    @Override
    public void onResponse(IndexResponse indexResponse) {
    }
}

/*
 * Checked exception that holds just a message string describing the failure.
 */
package com.prinovan.takamakachain.exceptions.threadSafeUtils;

public class TransactionOutOfContextException extends Exception {

    public TransactionOutOfContextException(String message) {
        super(message);
    }
}

/*
 * Checked exception carrying only a message, with no cause constructor.
 */
package com.prinovan.takamakachain.exceptions.threadSafeUtils;

public class TransactionNotYetImplementedException extends Exception {

    public TransactionNotYetImplementedException(String message) {
        super(message);
    }
}

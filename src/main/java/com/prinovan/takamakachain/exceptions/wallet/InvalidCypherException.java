/*
 * Checked exception with a message only; unlike its wallet neighbours it extends Exception, not
 * WalletException.
 */
package com.prinovan.takamakachain.exceptions.wallet;

public class InvalidCypherException extends Exception {

    public InvalidCypherException(String message) {
        super(message);
    }
}

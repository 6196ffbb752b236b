/*
 * Checked base of the wallet exceptions shown here, except InvalidCypherException, built from
 * either a message or a wrapped cause.
 */
package com.prinovan.takamakachain.exceptions.wallet;

public class WalletException extends Exception {

    public WalletException(String message) {
        super(message);
    }

    public WalletException(Throwable cause) {
        super(cause);
    }
}

/*
 * WalletException subclass built from a message or a lower-level cause, and caught by any
 * WalletException handler.
 */
package com.prinovan.takamakachain.exceptions.wallet;

public class UnlockWalletException extends WalletException {

    public UnlockWalletException(String message) {
        super(message);
    }

    public UnlockWalletException(Throwable cause) {
        super(cause);
    }
}

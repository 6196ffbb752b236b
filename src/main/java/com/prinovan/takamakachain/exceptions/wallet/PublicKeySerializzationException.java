/*
 * WalletException subclass built from a message or a wrapped cause, so a catch of WalletException
 * also handles it.
 */
package com.prinovan.takamakachain.exceptions.wallet;

public class PublicKeySerializzationException extends WalletException {

    public PublicKeySerializzationException(String message) {
        super(message);
    }

    public PublicKeySerializzationException(Throwable cause) {
        super(cause);
    }
}

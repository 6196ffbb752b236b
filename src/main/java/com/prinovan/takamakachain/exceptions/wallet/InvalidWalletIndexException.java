/*
 * WalletException subclass with a message only, so a catch of WalletException also catches it.
 */
package com.prinovan.takamakachain.exceptions.wallet;

public class InvalidWalletIndexException extends WalletException {

    public InvalidWalletIndexException(String message) {
        super(message);
    }
}

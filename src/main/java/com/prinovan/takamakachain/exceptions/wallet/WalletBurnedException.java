/*
 * WalletException subclass with a message only; handlers that catch WalletException receive it
 * too.
 */
package com.prinovan.takamakachain.exceptions.wallet;

public class WalletBurnedException extends WalletException {

    public WalletBurnedException(String message) {
        super(message);
    }
}

/*
 * WalletException subclass that carries a message only, with no cause form.
 */
package com.prinovan.takamakachain.exceptions.wallet;

public class WalletEmptySeedException extends WalletException {

    public WalletEmptySeedException(String message) {
        super(message);
    }
}

/*
 * WalletException subclass with message and cause forms; the cause form keeps the underlying
 * exception reachable through getCause.
 */
package com.prinovan.takamakachain.exceptions.wallet;

public class TransactionCanNotBeCreatedException extends WalletException {

    public TransactionCanNotBeCreatedException(String message) {
        super(message);
    }

    public TransactionCanNotBeCreatedException(Throwable cause) {
        super(cause);
    }
}

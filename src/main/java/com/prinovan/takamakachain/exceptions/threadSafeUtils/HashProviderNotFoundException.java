/*
 * Checked exception with message and cause constructors; in the cause form, getCause returns the
 * original exception for inspection.
 */
package com.prinovan.takamakachain.exceptions.threadSafeUtils;

public class HashProviderNotFoundException extends Exception {

    public HashProviderNotFoundException(String message) {
        super(message);
    }

    public HashProviderNotFoundException(Throwable cause) {
        super(cause);
    }
}

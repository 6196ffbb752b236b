/*
 * Checked exception with two forms: a message that describes the failure, or a wrapped cause when
 * a lower-level exception is rethrown.
 */
package com.prinovan.takamakachain.exceptions.threadSafeUtils;

public class HashAlgorithmNotFoundException extends Exception {

    public HashAlgorithmNotFoundException(String message) {
        super(message);
    }

    public HashAlgorithmNotFoundException(Throwable cause) {
        super(cause);
    }
}

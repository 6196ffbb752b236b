/*
 * Checked exception with a message only; NetworkPool.queueTransaction catches it and logs the
 * stack trace instead of rethrowing.
 */
package com.prinovan.takamakachain.exceptions.threadSafeUtils;

public class InvalidParameterException extends Exception {

    public InvalidParameterException(String message) {
        super(message);
    }
}

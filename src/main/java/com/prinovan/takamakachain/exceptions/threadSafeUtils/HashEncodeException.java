/*
 * Checked exception built from a message or from a wrapped cause; in the cause form the cause's
 * toString becomes the message.
 */
package com.prinovan.takamakachain.exceptions.threadSafeUtils;

public class HashEncodeException extends Exception {

    public HashEncodeException(String message) {
        super(message);
    }

    public HashEncodeException(Throwable cause) {
        super(cause);
    }
}

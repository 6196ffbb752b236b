/*
 * Checked exception built either empty or around a wrapped cause, so a lower-level failure can be
 * rethrown under this type.
 */
package com.prinovan.takamakachain.exceptions.db;

public class InvalidDatabaseStateException extends Exception {

    public InvalidDatabaseStateException() {
        super();
    }

    public InvalidDatabaseStateException(Throwable cause) {
        super(cause);
    }
}

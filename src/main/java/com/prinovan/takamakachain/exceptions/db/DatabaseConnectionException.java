/*
 * Checked exception built only from a wrapped cause, with no message of its own.
 */
package com.prinovan.takamakachain.exceptions.db;

public class DatabaseConnectionException extends Exception {

    public DatabaseConnectionException(Throwable cause) {
        super(cause);
    }
}

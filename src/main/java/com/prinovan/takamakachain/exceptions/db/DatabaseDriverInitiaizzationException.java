/*
 * Checked exception whose single constructor takes just a wrapped cause.
 */
package com.prinovan.takamakachain.exceptions.db;

public class DatabaseDriverInitiaizzationException extends Exception {

    public DatabaseDriverInitiaizzationException(Throwable cause) {
        super(cause);
    }
}

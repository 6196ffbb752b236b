/*
 * Checked exception wrapping a cause; its message becomes that cause's toString.
 */
package com.prinovan.takamakachain.exceptions.db;

public class DatabasePathException extends Exception {

    public DatabasePathException(Throwable cause) {
        super(cause);
    }
}

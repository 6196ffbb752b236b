/*
 * Checked exception that carries only a message from the caller, with no cause.
 */
package com.prinovan.takamakachain.exceptions.db;

public class DatabaseNotFoundException extends Exception {

    public DatabaseNotFoundException(String message) {
        super(message);
    }
}

/*
 * Checked exception without message or cause, so the catcher learns what happened from its type
 * alone.
 */
package com.prinovan.takamakachain.exceptions.db;

public class DatabaseOverwriteException extends Exception {

    public DatabaseOverwriteException() {
        super();
    }
}

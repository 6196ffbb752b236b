/*
 * Checked exception with neither message nor cause; its type alone tells what happened.
 */
package com.prinovan.takamakachain.exceptions.db;

public class DatabaseNotInitializedException extends Exception {

    public DatabaseNotInitializedException() {
        super();
    }
}

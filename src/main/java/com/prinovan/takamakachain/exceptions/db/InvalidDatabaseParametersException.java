/*
 * Checked exception whose only content is a message string.
 */
package com.prinovan.takamakachain.exceptions.db;

public class InvalidDatabaseParametersException extends Exception {

    public InvalidDatabaseParametersException(String message) {
        super(message);
    }
}

/*
 * Builds the transaction interference table for a connection. createTI runs the table step and
 * then the index step, and a named-table overload assembles a CREATE TABLE text, logging any
 * SQLException at SEVERE instead of throwing it.
 */
package com.prinovan.takamakachain.db.embedded;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Transaction Interference table
 *
 *
 */
public class TkmTI {

    /**
     * Table creation must come before index creation, because indexes refer to the table's
     * columns.
     */
    protected static void createTI(Connection conn) {
        createTransactionInterferenceTable(conn);
        createTransactionInterferenceTableIndexes(conn);
    }

    private static void createTransactionInterferenceTable(Connection conn) {
    }

    private static void createTransactionInterferenceTableIndexes(Connection conn) {
    }

    private static void createTransactionInterferenceTable(Connection conn, String tableName) {
        try {
            conn.createStatement();
            StringBuilder qb = new StringBuilder();
            qb.append("CREATE TABLE ");
            qb.append(tableName).append(" ");
            qb.append("(").append(" \n").append(" ");
            qb.append(")").append(" \n");
        } catch (SQLException ex) {
            Logger.getLogger(TkmTI.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

}

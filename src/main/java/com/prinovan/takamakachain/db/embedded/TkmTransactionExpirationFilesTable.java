/*
 * Creates and fills the transaction expiration files table, whose six columns are keyed by the
 * single-inclusion transaction hash. createTEFTable and the no-table createTEFIndex fix the table
 * name, the index step adds one index per searchable column, and insertRow writes and commits one
 * row per transaction. SQL and hashing failures are logged at SEVERE and never passed to callers.
 */
package com.prinovan.takamakachain.db.embedded;

import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashAlgorithmNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashEncodeException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashProviderNotFoundException;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.logging.Level;

/**
 * [SINGLE_INCLUSION_TRANSACTION_HASH] VARCHAR(255) PRIMARY KEY, [NOT_BEFORE]
 * BIGINT, [CANDIDATE_STATE] VARCHAR(50), [FROM_HASH] VARCHAR(255), [TO_HASH]
 * VARCHAR(255), [SIGN_HASH_SORTING_KEY] VARCHAR(255)
 *
 */
public class TkmTransactionExpirationFilesTable {

    protected static void initializeTEF(Connection conn) {
    }

    protected static void createTEFTable(Connection conn) {
        createTEF(conn, "TRANSACTION_EXPIRATION_FILES");
    }

    protected static void createTEFIndex(Connection conn) {
        createTEFIndex(conn, "TRANSACTION_EXPIRATION_FILES");
    }

    /**
     * Covers all five non-key columns, with one single-column index each.
     */
    protected static void createTEFIndex(Connection conn, String table) {
        DBCommonOperations.createSingleColumnIndexIfNotExist(conn, table, "FROM_HASH");
        DBCommonOperations.createSingleColumnIndexIfNotExist(conn, table, "SIGN_HASH_SORTING_KEY");        
        DBCommonOperations.createSingleColumnIndexIfNotExist(conn, table, "TO_HASH");
        DBCommonOperations.createSingleColumnIndexIfNotExist(conn, table, "NOT_BEFORE");        
        DBCommonOperations.createSingleColumnIndexIfNotExist(conn, table, "CANDIDATE_STATE");
    }

    private static void createTEF(Connection conn, String tableName) {
        Statement st = null;
        try {
            // The statement is kept in st so the finally block can close it whether execution
            // succeeds or throws.
            st = conn.createStatement();
            StringBuilder qb = new StringBuilder();
            qb.append("CREATE TABLE ");
            qb.append(tableName).append(" ");
            qb.append("(").append(" \n").append(" ");
            qb.append("SINGLE_INCLUSION_TRANSACTION_HASH VARCHAR(255) PRIMARY KEY,\n");
            qb.append("    NOT_BEFORE BIGINT,\n");
            qb.append("    CANDIDATE_STATE VARCHAR(50),\n");
            qb.append("    FROM_HASH VARCHAR(255),\n");
            qb.append("    TO_HASH VARCHAR(255),\n");
            qb.append("    SIGN_HASH_SORTING_KEY VARCHAR(255)");
            qb.append(")").append(" \n");

            Log.log(Level.INFO, qb.toString());
            // Creation is not preceded by an existence check, so a failure such as the table
            // already existing ends in the catch and is only logged.
            st.execute(qb.toString());
        } catch (SQLException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
        } finally {
            if (st != null) {
                DBCommonOperations.closeStatement(st);
            }
        }
    }

    private static void insertRow(Connection conn, String table, String sith, Date notBefore, String candidateState, String from, String to) {
        try {
            // The sorting key is derived from the hash itself and stored in SIGN_HASH_SORTING_KEY
            // as the sixth parameter.
            String sortingSith = TkmTextUtils.getSortingString(sith);

            StringBuilder sb = new StringBuilder();
            sb.append("INSERT INTO ").append(table).append(" \n");
            //  PRIMARY KEY
            sb.append("(").append(" ").append("SINGLE_INCLUSION_TRANSACTION_HASH");
            sb.append(",\n").append(" ").append("NOT_BEFORE");
            sb.append(",\n").append(" ").append("CANDIDATE_STATE");
            sb.append(",\n").append(" ").append("FROM_HASH");
            sb.append(",\n").append(" ").append("TO_HASH");
            sb.append(",\n").append(" ").append("SIGN_HASH_SORTING_KEY");
            // Placeholder positions follow this column order: 1 hash, 2 not-before, 3 state, 4
            // from, 5 to, 6 sorting key.
            sb.append(")").append(" VALUES (?,?,?,?,?,?)");

            String q = sb.toString();
            Log.log(Level.FINE, q);

            PreparedStatement ps = conn.prepareStatement(q);

            ps.setString(1, sith);
            // The date is stored as epoch milliseconds in the BIGINT column, so notBefore must be
            // non-null.
            ps.setLong(2, notBefore.getTime());
            ps.setString(3, candidateState);
            // Sender and receiver are stored as their Hash256 digests rather than as given, so
            // lookups on FROM_HASH and TO_HASH must hash the value first.
            ps.setString(4, TkmSignUtils.Hash256(from));
            ps.setString(5, TkmSignUtils.Hash256(to));
            ps.setString(6, sortingSith);

            ps.execute();

            // Committed right after the single insert, so each row becomes durable on its own.
            conn.commit();

            ps.close();

        } catch (SQLException | HashEncodeException | HashAlgorithmNotFoundException | HashProviderNotFoundException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
        }
    }
}

/*
 * Static JDBC helpers shared by the embedded-database classes, each working on a Connection passed
 * in by the caller and never closed here. They create single-column indexes, truncate tables,
 * count, select and delete rows by one string value, and move a table aside into a _TEMP_COPY
 * table and back. Table and column names are spliced into the SQL text, while the looked-up value
 * is bound as a parameter. Most helpers only log a SQLException, returning -1, 0 or null where
 * they have a result; the count helpers and the temporary-table pair throw it.
 */
package com.prinovan.takamakachain.db.embedded;

import com.prinovan.takamakachain.utils.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

public class DBCommonOperations {

    /**
     * The index is named table + "_index_" + column, so table TX and column HASH give
     * TX_index_HASH. If CREATE INDEX fails, for example because that name is taken, the error is
     * logged at INFO and the method returns normally; that is how the "if not exist" behaviour is
     * obtained.
     */
    protected static void createSingleColumnIndexIfNotExist(Connection conn, String tableName, String column) {
        Statement statement = null;

        try {
            statement = conn.createStatement();
            String q = "CREATE INDEX " + tableName + "_index_" + column + "  ON " + tableName + "(" + column + ")";
            Log.log(Level.INFO, q);
            statement.execute(q);
        } catch (SQLException ex) {
            Log.log(Level.INFO, "gi\u00e0 esistente");
            Log.logStacktrace(Level.INFO, ex);

        } finally {
            closeStatement(statement);
        }

    }

    /**
     * Same naming and failure handling as the plain variant, with the column indexed ascending.
     * The plain, ASC and DESC variants on one column build the same index name, so only the first
     * to run succeeds.
     */
    protected static void createSingleColumnIndexASCIfNotExist(Connection conn, String tableName, String column) {
        Statement statement = null;

        try {
            statement = conn.createStatement();
            String q = "CREATE INDEX " + tableName + "_index_" + column + "  ON " + tableName + "(" + column + " ASC "+")";
            Log.log(Level.INFO, q);
            statement.execute(q);
        } catch (SQLException ex) {
            ex.printStackTrace();
            Log.log(Level.INFO, "gi\u00e0 esistente");
            Log.logStacktrace(Level.INFO, ex);

        } finally {
            closeStatement(statement);
        }

    }

    /**
     * Descending counterpart of the ASC variant, sharing its index name.
     */
    protected static void createSingleColumnIndexDESCIfNotExist(Connection conn, String tableName, String column) {
        Statement statement = null;

        try {
            statement = conn.createStatement();
            String q = "CREATE INDEX " + tableName + "_index_" + column + "  ON " + tableName + "(" + column + " DESC "+")";
            Log.log(Level.INFO, q);
            statement.execute(q);
        } catch (SQLException ex) {
            ex.printStackTrace();
            Log.log(Level.INFO, "gi\u00e0 esistente");
            Log.logStacktrace(Level.INFO, ex);

        } finally {
            closeStatement(statement);
        }

    }

    /**
     * The SQL is logged only after the truncate succeeds; try-with-resources closes the statement
     * either way.
     */
    protected static void truncateTable(Connection conn, String table) {
        try (Statement stmt = conn.createStatement()) {
            String sql = "TRUNCATE TABLE " + table;
            stmt.executeUpdate(sql);
            Log.log(Level.INFO,sql);
        } catch (SQLException e) {
            Log.logStacktrace(Level.SEVERE, e);
        }
    }

    /**
     * Counts every row of the table and returns -1 when the query fails or yields no row. A
     * statement passed in is reused and left open; for null, one is created here.
     */
    protected static int getTableRows(Connection conn, Statement stm,  String table) {
       
        int rowCount = -1;
        Statement created = null;

        try {
            if (stm == null){
                stm = created = conn.createStatement();
            }
            String sql = "Select count(*) from "+table;
            ResultSet eq = stm.executeQuery(sql);
                
            if (eq.next()){
                rowCount = eq.getInt(1);
            }

        } catch (SQLException e) {
            Log.logStacktrace(Level.SEVERE, e);
        } finally {
            // a statement made here is closed here, and its ResultSet with it
            closeStatement(created);
        }

        return rowCount;

    }

    /**
     * Differs from createSingleColumnIndexIfNotExist only in logging the query before the
     * statement is created, so the attempt is logged even when createStatement fails.
     */
    protected static void createTableIndexIfNoneExist(Connection conn, String tableName, String column) {

        Statement statement = null;
        String q = "CREATE INDEX " + tableName + "_index_" + column + "  ON " + tableName + "(" + column + ")";
        Log.log(Level.INFO, q);

        try {
            statement = conn.createStatement();
            statement.execute(q);
        } catch (SQLException ex) {
            Log.log(Level.INFO, "gi\u00e0 esistente");
            Log.logStacktrace(Level.INFO, ex);
        } finally {
            closeStatement(statement);
        }

    }

    /**
     * Runs the CREATE INDEX on the caller's statement when one is given and creates one only for
     * null. Failures are logged at INFO and not rethrown.
     */
    protected static void createTableIndexIfNoneExist(Connection conn, Statement statement, String tableName, String column) {

        String q = "CREATE INDEX " + tableName + "_index_" + column + "  ON " + tableName + "(" + column + ")";
        Log.log(Level.INFO, q);

        try {
            if (statement == null) {
                statement = conn.createStatement();
            }
            statement.execute(q);
        } catch (SQLException ex) {
            Log.logStacktrace(Level.INFO, ex);

        }

    }

    /**
     * Deletes every row whose column equals value, commits on the same connection and returns the
     * deleted-row count as a long. It returns -1 only when preparing or running the delete fails.
     */
    protected static long deleteFromTable(Connection conn, String table, String column, String value) {

        String q = "DELETE FROM " + table + " WHERE " + column + " = ?";

        long res = -1;

        PreparedStatement ps;
        try {
            ps = conn.prepareStatement(q);

            ps.setString(1, value);
            res = ps.executeLargeUpdate();

            conn.commit();

            ps.close();

        } catch (SQLException e) {
            Log.logStacktrace(Level.SEVERE, e);
        }

        return res;

    }

    /**
     * Returns the open ResultSet of rows whose column equals value, or null when the query fails.
     * Closing it and its statement is left to the caller.
     */
    protected static ResultSet selectFromTable(Connection conn, String table, String column, String value) {

        String q = "SELECT * FROM " + table + " WHERE " + column + " = ? ";

        ResultSet eq = null;

        PreparedStatement ps;
        try {
            ps = conn.prepareStatement(q);

            ps.setString(1, value);
            eq = ps.executeQuery();

        } catch (SQLException e) {
            Log.logStacktrace(Level.WARNING, e);
        }

        return eq;

    }

    //TODO qui il connection resta aperto
    protected static PreparedStatement selectGenericStatementStringTable(Connection conn, String table, String column, String value) {

        // Only prepares the query and binds value; the caller executes the returned statement and
        // closes it. Null comes back when preparing fails.
        String q = "SELECT * FROM " + table + " WHERE " + column + " = ? ";

        PreparedStatement ps = null;

        try {
            ps = conn.prepareStatement(q);

            ps.setString(1, value);

        } catch (SQLException e) {
            Log.logStacktrace(Level.WARNING, e);
        }

        return ps;

    }

    /**
     * Returns how many rows have column equal to value, or 0 when none match. COUNT yields a
     * single row, which FETCH FIRST 1 ROWS ONLY leaves as it is. SQLException propagates to the
     * caller.
     */
    protected static int countElementExistHS(Connection conn, String table, String column, String value) throws SQLException {

        String q = "SELECT COUNT(" + column + ") FROM  " + table + " WHERE " + column + " = ?  "
                + "FETCH FIRST 1 ROWS ONLY";

        int res = 0;

        PreparedStatement ps = conn.prepareStatement(q);

        ps.setString(1, value);
        ResultSet eq = ps.executeQuery();

        if (eq.next()) {
            res = eq.getInt(1);
        }

        eq.close();
        ps.close();

        return res;

    }

    /**
     * Same count as countElementExistHS without the FETCH clause; SQLException propagates.
     */
    protected static int countFromTable(Connection conn, String table, String column, String value) throws SQLException {

        String q = "SELECT COUNT(" + column + ") FROM  " + table + " WHERE " + column + " = ? ";

        int res = 0;

        PreparedStatement ps = conn.prepareStatement(q);

        ps.setString(1, value);
        ResultSet eq = ps.executeQuery();

        if (eq.next()) {
            res = eq.getInt(1);
        }

        eq.close();
        ps.close();

        return res;

    }

    /**
     * Errors are logged and thrown, so a failed rename stops the caller.
     */
    private static long renameTable(Connection conn, String sourceName, String destinationName) throws SQLException {
        String q = "RENAME TABLE " + sourceName + " TO " + destinationName;
        long renRes = 0;
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(q);
            renRes = ps.executeLargeUpdate();
        } catch (SQLException e) {
            Log.logStacktrace(Level.SEVERE, e);
            throw e;
        } finally {
            // ps stays null when prepareStatement itself throws, hence the guard before close.
            if (ps != null) {
                ps.close();
            }
        }
        return renRes;
    }

    private static long cloneEmptyTable(Connection conn, String tableSourceName, String tableEmptyCloneName) throws SQLException {
        // WITH NO DATA makes Derby copy the source's column definitions into the new table without
        // its rows. A failure is logged and 0 is returned instead of throwing.
        String q = "CREATE TABLE " + tableEmptyCloneName + " AS SELECT * FROM " + tableSourceName + " WITH NO DATA";
        long res = 0;
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(q);
            res = ps.executeLargeUpdate();
        } catch (SQLException e) {
            Log.logStacktrace(Level.SEVERE, e);
        }

        if (ps != null) {
            ps.close();
        }
        return res;

    }

    private static long dropTable(Connection conn, String table) throws SQLException {
        // Failures are logged and not rethrown; the statement is closed afterwards on both paths.
        String q = "DROP TABLE " + table;
        long res = 0;
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(q);
            res = ps.executeLargeUpdate();
        } catch (SQLException e) {
            Log.logStacktrace(Level.SEVERE, e);
        }
        if (ps != null) {
            ps.close();
        }

        return res;

    }

    /**
     * Order matters: renaming first frees the original name, then an empty table with the same
     * columns is created under it. A failed rename throws, so the clone is not attempted and the
     * original table stays as it was.
     */
    protected static void moveToTemporaryTable(Connection conn, String table) throws SQLException {
        //1.renaming old table as TABLE_TEMP_COPY
        renameTable(conn, table, table + "_TEMP_COPY");
        //2.create empty clone of the original table
        cloneEmptyTable(conn, table + "_TEMP_COPY", table);
    }

    protected static void restoreFromTemporaryTable(Connection conn, String table) throws SQLException {
        // Reverses moveToTemporaryTable: for table TX, the current TX is dropped and TX_TEMP_COPY
        // is renamed back to TX.
        dropTable(conn, table);
        renameTable(conn, table + "_TEMP_COPY", table);
    }

    /**
     * Accepts null, so callers can pass a statement that was never created; a failing close is
     * logged, not thrown.
     */
    protected static void closeStatement(Statement stm) {
        if (stm != null) {
            try {
                stm.close();
            } catch (SQLException ex) {
                Log.logStacktrace(Level.SEVERE, ex);
            }
        }
    }

}

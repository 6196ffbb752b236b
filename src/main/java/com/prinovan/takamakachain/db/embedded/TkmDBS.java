/*
 * Keeps one open Derby embedded database connection, with the epoch, slot and name that locate its
 * directory, all in static fields. createZeroDatabase creates and fills the epoch 0, slot 0
 * database, switchConnection opens an existing one, and cloneDatabase copies one database
 * directory to another and opens the copy. getConnection hands out the current connection.
 * switchConnection and cloneDatabase first close the previous database with a Derby shutdown URL
 * built from the stored fields. The public instance methods all run under CONN_INIT_LOCK.
 */
package com.prinovan.takamakachain.db.embedded;

import com.prinovan.takamakachain.exceptions.db.DatabaseConnectionException;
import com.prinovan.takamakachain.exceptions.db.DatabaseDriverInitiaizzationException;
import com.prinovan.takamakachain.exceptions.db.DatabaseNotFoundException;
import com.prinovan.takamakachain.exceptions.db.DatabaseNotInitializedException;
import com.prinovan.takamakachain.exceptions.db.DatabaseOverwriteException;
import com.prinovan.takamakachain.exceptions.db.DatabasePathException;
import com.prinovan.takamakachain.exceptions.db.InvalidDatabaseParametersException;
import com.prinovan.takamakachain.exceptions.db.InvalidDatabaseStateException;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.derby.jdbc.EmbeddedDriver;

public class TkmDBS {

    /**
     * The single connection handed out by getConnection; resetClass sets it to null together with
     * the three fields that locate its database.
     */
    private static Connection conn; //connessione 
    private static String databaseName;
    /**
     * Together with databaseSlot and databaseName, this locates the open database at
     * createSlotDirectory(epoch, slot)/name. killDBString needs all three to build the shutdown
     * URL.
     */
    private static Integer databaseEpoch;
    private static Integer databaseSlot;

    /**
     * Serializes the instance methods that replace, close or hand out conn, so no caller receives
     * a connection in the middle of a switch.
     */
    private static final Object CONN_INIT_LOCK = new Object();

    static {
        // Derby reads this when its engine boots, so derby.log goes to the data folder
        System.setProperty("derby.stream.error.file", FileHelper.getDefaultApplicationDirectoryPath().resolve("derby.log").toString());
    }

    private TkmDBS() {
    }

    /**
     * Holder idiom: D is built when i() first touches DBS. All state is static, so the instance
     * only carries the methods.
     */
    private static class DBS {

        public static final TkmDBS D = new TkmDBS();
    }

    public static TkmDBS i() {
        return DBS.D;
    }

    /**
     * isValid(0) checks liveness with no timeout. A null connection or a failing check counts as
     * not initialized; unlike getConnection, this ignores the location fields.
     */
    public static boolean isInitialized() {
        try {
            return TkmDBS.conn != null ? TkmDBS.conn.isValid(0) : false;
        } catch (SQLException ex) {
            Logger.getLogger(TkmDBS.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Creates the epoch 0, slot 0 database and its tables.
     *
     * @throws
     * com.prinovan.takamakachain.exceptions.db.DatabaseDriverInitiaizzationException
     * @throws
     * com.prinovan.takamakachain.exceptions.db.DatabaseConnectionException
     * @throws com.prinovan.takamakachain.exceptions.db.DatabasePathException
     */
    public static void createZeroDatabase() throws DatabaseDriverInitiaizzationException, DatabaseConnectionException, DatabasePathException {

        StringBuilder sb;
        try {
            Class.forName(DerbyParameters.DRIVER);

            databaseEpoch = new Integer(0);
            databaseSlot = new Integer(0);
            databaseName = "ZERO";

            Path slotDirectory = FileHelper.createSlotDirectory(databaseEpoch, databaseSlot);

            // The URL is the prefix, the slot directory, "/ZERO", create=true and the user and
            // password attributes. create=true lets Derby make the database when it does not exist
            // yet.
            sb = new StringBuilder();
            sb.append(DerbyParameters.PREFIX);
            sb.append(slotDirectory.toString());
            sb.append("/");
            sb.append(databaseName);
            sb.append(";");
            sb.append(DerbyParameters.CREATE_DATABASE);
            sb.append("user=").append(DerbyParameters.USERNAME).append(";");
            sb.append("password=").append(DerbyParameters.PASSWORD).append(";");

            String cs = sb.toString();

            Log.log(Level.INFO, cs);

            conn = connect(cs);

            // Tables are created only after conn is assigned, because initDatabase reads the
            // static field.
            initDatabase();

        } catch (ClassNotFoundException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
            throw new DatabaseDriverInitiaizzationException(ex);
        } catch (SQLException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
            throw new DatabaseConnectionException(ex);
        } catch (IOException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
            throw new DatabasePathException(ex);
        }

    }

    private static void initDatabase() {
        // Index creation follows table creation, since CREATE INDEX needs the table to exist.
        TransactionExpirationTable.createTransactionExpirationTableIfNoneExists(conn);
        TransactionExpirationTable.createTransactionExpirationIndex(conn);
        TkmTI.createTI(conn);
    }

    /**
     * Copies a database directory with Derby createFrom and leaves conn open on the copy.
     * Parameters are rejected when either name is blank.
     */
    public void cloneDatabase(int sourceEpoch, int sourceSlot, String sourceName, int destEpoch, int destSlot, String destName, boolean overwrite)
            throws InvalidDatabaseParametersException, DatabaseOverwriteException,
            DatabasePathException, DatabaseNotFoundException, DatabaseDriverInitiaizzationException,
            DatabaseConnectionException {

        // Both sides are always evaluated, and StringUtils.isBlank is also true for null, so a
        // null name is rejected here rather than failing later in Paths.get.
        if (StringUtils.isBlank(destName) | StringUtils.isBlank(sourceName)) {
            throw new InvalidDatabaseParametersException("blank or null parameters");
        }

        synchronized (CONN_INIT_LOCK) {

            try {

                // Closing the current database also clears the stored epoch, slot and name, so
                // they describe nothing until the copy is opened below.
                if (TkmDBS.conn != null) {
                    this.closeDatabaseConnection();
                }

                Path destSlotDirectory = FileHelper.createSlotDirectory(destEpoch, destSlot);
                Path destDir = Paths.get(destSlotDirectory.toString(), destName);
                boolean destDirectoryExists = FileHelper.directoryExists(destDir);
                Path sourceSlotDirectory = FileHelper.createSlotDirectory(sourceEpoch, sourceSlot);
                Path sourceDir = Paths.get(sourceSlotDirectory.toString(), sourceName);
                boolean sourceDirectoryExists = FileHelper.directoryExists(sourceDir);

                // Both existence checks come before any deletion, so a missing source never costs
                // the destination. An existing destination is deleted when overwrite is true and
                // ends the call with DatabaseOverwriteException when it is false.
                if (!sourceDirectoryExists) {
                    throw new DatabaseNotFoundException("missing db folder");
                }

                if (destDirectoryExists) {

                    if (!overwrite) {
                        throw new DatabaseOverwriteException();
                    } else {
                        System.out.println("deleting destination directory");
                        FileHelper.delete(destDir);

                    }
                }

                    //check open connection
                    if (this.isInitialized()) {
                        TkmDBS.i().shutdownDatabase();
                    }

                    // The URL is the prefix, then destSlot/DEST, then createFrom=sourceSlot/SRC.
                    // It makes Derby build DEST from the files of SRC, and this step carries no
                    // user or password attributes.
                    StringBuilder sb = new StringBuilder();
                    sb.append(DerbyParameters.PREFIX);
                    sb.append(destSlotDirectory.toString());
                    sb.append("/");
                    sb.append(destName);
                    sb.append(";");
                    sb.append(DerbyParameters.COPY_FROM);
                    sb.append(sourceSlotDirectory.toString());
                    sb.append("/");
                    sb.append(sourceName);

                    String cs = sb.toString();

                    Log.log(Level.INFO, cs);

                    Class.forName(DerbyParameters.DRIVER).newInstance();

                    Connection connection = connect(cs);

                    // The fields are set to the destination before it is shut down, because
                    // killDBString builds the shutdown URL from them; left unset, it would throw
                    // InvalidDatabaseParametersException.
                    databaseEpoch = destEpoch;
                    databaseSlot = destSlot;
                    databaseName = destName;

                    connection.close();

                    Class.forName(DerbyParameters.DRIVER);

                    //chiudo il DB clonato salvato su disco
                    String kill = killDBString();

                    // Derby reports a successful single-database shutdown by throwing
                    // SQLNonTransientConnectionException, so this catch is the expected path;
                    // other SQL errors reach the outer handler.
                    try {
                        connect(kill);
                    } catch (SQLNonTransientConnectionException e) {
                        Log.log(Level.INFO, "database shutdown");
                    }

                    // The copy is reopened with the normal credentials and kept as conn, so on
                    // return the class points at the destination database.
                    sb = new StringBuilder();
                    sb.append(DerbyParameters.PREFIX);
                    sb.append(destSlotDirectory.toString());
                    sb.append("/");
                    sb.append(destName);
                    sb.append(";");
                    sb.append("user=").append(DerbyParameters.USERNAME).append(";");
                    sb.append("password=").append(DerbyParameters.PASSWORD).append(";");

                    cs = sb.toString();

                    System.out.println(cs);
                    Log.log(Level.INFO, cs);

                    Class.forName(DerbyParameters.DRIVER).newInstance();

                    connection = connect(cs);

                    TkmDBS.conn = connection;
                    /**
                     * Here i have the connection for the clonedDB already
                     * present on disk.
                     */

            } catch (IOException ex) {
                // Each wrapped failure clears conn and the location fields before throwing, so
                // getConnection afterwards reports the database as not initialized.
                Log.logStacktrace(Level.SEVERE, ex);

                this.resetClass();
                throw new DatabasePathException(ex);
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
                Log.logStacktrace(Level.SEVERE, ex);
                this.resetClass();
                throw new DatabaseDriverInitiaizzationException(ex);
            } catch (SQLException ex) {
                Log.logStacktrace(Level.SEVERE, ex);
                this.resetClass();
                throw new DatabaseConnectionException(ex);
            }
        }

    }

    public void switchConnection(Integer epoch, Integer slot, String dbName)
            throws InvalidDatabaseStateException, InvalidDatabaseParametersException,
            DatabasePathException, DatabaseNotFoundException,
            DatabaseDriverInitiaizzationException, DatabaseConnectionException {

        // Null epoch or slot, or a blank name, is rejected before the lock is taken.
        if (epoch == null || slot == null || StringUtils.isBlank(dbName)) {
            throw new InvalidDatabaseParametersException("blank or null parameters");
        } else {
            synchronized (CONN_INIT_LOCK) {

                try {

                    if (TkmDBS.conn != null) {
                        this.closeDatabaseConnection();
                    }

                    Path slotDirectory = FileHelper.createSlotDirectory(epoch, slot);
                    Path dbDir = Paths.get(slotDirectory.toString(), dbName);
                    boolean dbDirectoryExists = FileHelper.directoryExists(dbDir);

                    if (!dbDirectoryExists) {
                        throw new DatabaseNotFoundException("missing db folder");
                    }

                    // For epoch 3, slot 7 and dbName DB, the URL names the slot directory of (3,
                    // 7) plus "/DB", with credentials and no create attribute, so only an existing
                    // database opens. The directory check above turns a missing one into
                    // DatabaseNotFoundException before Derby is asked.
                    StringBuilder sb = new StringBuilder();
                    sb.append(DerbyParameters.PREFIX);
                    sb.append(slotDirectory.toString());
                    sb.append("/");
                    sb.append(dbName);
                    sb.append(";");
                    sb.append("user=").append(DerbyParameters.USERNAME).append(";");
                    sb.append("password=").append(DerbyParameters.PASSWORD).append(";");

                    String cs = sb.toString();

                    Log.log(Level.INFO, cs);

                    Class.forName(DerbyParameters.DRIVER).newInstance();

                    Connection connection = connect(cs);

                    TkmDBS.conn = connection;

                    //ultimo a seguire quindi se exception non doveri indicare ready
                    TkmDBS.databaseEpoch = epoch;
                    TkmDBS.databaseSlot = slot;

                    TkmDBS.databaseName = dbName;

                    //Connection ready
                } catch (IOException ex) {
                    Log.logStacktrace(Level.SEVERE, ex);

                    this.resetClass();
                    throw new DatabasePathException(ex);
                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
                    Log.logStacktrace(Level.SEVERE, ex);
                    this.resetClass();
                    throw new DatabaseDriverInitiaizzationException(ex);
                } catch (SQLException ex) {
                    Log.logStacktrace(Level.SEVERE, ex);
                    this.resetClass();
                    throw new DatabaseConnectionException(ex);
                }

            }
        }

    }

    public Connection getConnection() throws DatabaseNotInitializedException, InvalidDatabaseStateException {
        synchronized (CONN_INIT_LOCK) {
            // All four conditions are evaluated with single &. A missing field or null conn gives
            // DatabaseNotInitializedException, while a closed or dead connection gives
            // InvalidDatabaseStateException.
            if (!(TkmDBS.databaseEpoch != null & TkmDBS.databaseSlot != null & StringUtils.isNoneBlank(TkmDBS.databaseName) & TkmDBS.conn != null)) {
                Log.log(Level.SEVERE, "database not initilized Epoch: " + databaseEpoch + " Slot: " + databaseSlot + " Name " + databaseName);
                throw new DatabaseNotInitializedException();
            } else {
                try {

                    // The returned object is the shared conn itself, so a caller that closes it
                    // makes the next getConnection fail the isValid check.
                    if (TkmDBS.conn.isValid(0)) {
                        //Connection ready--> ritorna l'istanza del driver
                        return TkmDBS.conn;
                    } else {
                        Log.log(Level.SEVERE, "Database connection is not valid");
                        throw new InvalidDatabaseStateException();

                    }
                } catch (SQLException ex) {
                    Log.logStacktrace(Level.SEVERE, ex);
                    throw new InvalidDatabaseStateException(ex);
                }
            }
        }

    }

    public void shutdownDatabase()
            throws DatabaseDriverInitiaizzationException, DatabaseConnectionException,
            InvalidDatabaseParametersException, DatabasePathException {
        synchronized (CONN_INIT_LOCK) {
            // With full state, the connection is closed and its database shut down by URL. With
            // partial state no shutdown URL can be built, so any connection is only closed, close
            // errors are only logged, and every field is cleared.
            if (databaseEpoch != null & databaseSlot != null & StringUtils.isNoneBlank(databaseName) & conn != null) {

                try {
                    this.closeDatabaseConnection();

                } catch (ClassNotFoundException ex) {
                    Log.logStacktrace(Level.SEVERE, ex);
                    throw new DatabaseDriverInitiaizzationException(ex);
                } catch (SQLException ex) {
                    Log.logStacktrace(Level.SEVERE, ex);

                    throw new DatabaseConnectionException(ex);
                }

            } else {
                try {

                    if (conn != null) {
                        conn.close();
                    }

                } catch (SQLException ex) {
                    Log.logStacktrace(Level.SEVERE, ex);
                    Log.log(Level.SEVERE, "unclean database shutdown");

                }
                resetClass();
            }
        }

    }

    /**
     * Opens the URL with the embedded driver itself: DriverManager goes on to the other JDBC
     * drivers on the class path after a Derby error (and after every shutdown), and one whose class
     * cannot initialize throws an Error there.
     */
    private static Connection connect(String cs) throws SQLException {
        return new EmbeddedDriver().connect(cs, new Properties());
    }

    /**
     * Only drops references; it does not close conn.
     */
    private void resetClass() {

        databaseEpoch = null;
        databaseSlot = null;
        databaseName = null;
        conn = null;

    }

    private void closeDatabaseConnection()
            throws SQLException, ClassNotFoundException, InvalidDatabaseParametersException,
            DatabasePathException {
        // The JDBC connection is closed first, then the shutdown URL stops the database itself,
        // and the fields are cleared only if both succeed. Any other SQLException leaves them set
        // for the caller.
        if (conn != null) {
            conn.close();
            Class.forName(DerbyParameters.DRIVER);

            String kill = killDBString();

            try {
                connect(kill);
            } catch (SQLNonTransientConnectionException e) {
                Log.log(Level.INFO, "database shutdown");
            }

            resetClass();

        } else {
            Log.log(Level.WARNING, "attemp to close null connection");
        }
    }

    private String killDBString() throws InvalidDatabaseParametersException, DatabasePathException {
        // All three location fields must be set; otherwise no URL can name the database and
        // InvalidDatabaseParametersException is thrown.
        if (!(databaseEpoch != null & databaseSlot != null & StringUtils.isNotBlank(databaseName))) {
            throw new InvalidDatabaseParametersException("target database parameters missing");
        } else {

            try {

                Path slotDirectory = FileHelper.createSlotDirectory(databaseEpoch, databaseSlot);
                Paths.get(slotDirectory.toString(), databaseName);

                StringBuilder sb;

                // The URL is the prefix, slot directory and name, then the user and password
                // attributes and shutdown=true. Because it names a database, Derby shuts down only
                // that database, not the whole engine.
                sb = new StringBuilder();
                sb.append(DerbyParameters.PREFIX);
                sb.append(slotDirectory.toString());
                sb.append("/");
                sb.append(databaseName);
                sb.append(";");
                sb.append("user=").append(DerbyParameters.USERNAME).append(";");
                sb.append("password=").append(DerbyParameters.PASSWORD).append(";");
                sb.append(DerbyParameters.SHUTDOWN).append(";");

                String cs = sb.toString();

                Log.log(Level.INFO, cs);

                return cs;

            } catch (IOException ex) {
                Log.logStacktrace(Level.SEVERE, ex);

                throw new DatabasePathException(ex);
            }

        }
    }

}

/*
 * Constants for Derby embedded JDBC: the driver class, the URL prefix, the user and schema names,
 * and the URL attributes that create, copy from and shut down a database.
 */
package com.prinovan.takamakachain.db.embedded;

public class DerbyParameters {

    public static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    public static final String USERNAME = "localclient";

    public static final String SCHEMA = "localclient";

    public static final String PASSWORD = "internalPassword";

    public static final String PREFIX = "jdbc:derby:";

    public static final String CREATE_DATABASE = "create=true;";

    public static final String COPY_FROM = "createFrom=";

    public static final String SHUTDOWN = "shutdown=true";

}

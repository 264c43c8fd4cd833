/*
 * Holds one database's connection properties and opens a new DriverManager connection on each
 * takeConnection call, with no pooling; releaseConnection closes it. The constructor loads the
 * policy's driver class so the driver can register before any connection is asked for. The two
 * helpers each take a connection, run one statement, then close the statement and release the
 * connection in finally blocks.
 */
package org.brametro.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Opens connections to one database with its policy's driver.
 */
public class DBConnection {

    /**
     * Read under the keys "url", "user" and "password" on every takeConnection call.
     */
    private final JDBCConnectionProperties properties;

    /**
     * @param properties what the policy's createDatabase returned
     */
    public DBConnection(DatabasePolicy policy, JDBCConnectionProperties properties) throws SQLException {
        this.properties = properties;
        try {
            // Loading the driver class is what lets it register with DriverManager. A missing
            // class is rethrown as an SQLException, so callers handle one exception type.
            Class.forName(policy.getDriverClassName());
        } catch (ClassNotFoundException e) {
            throw new SQLException("ClassNotFound : " + e);
        }
    }

    /**
     * Each call opens a separate physical connection, which the caller must pass to
     * releaseConnection.
     */
    public Connection takeConnection() throws SQLException {
        return DriverManager.getConnection(properties.getProperty("url"), properties.getProperty("user"),
                                           properties.getProperty("password"));
    }

    /**
     * Accepts null so a finally block still works when takeConnection threw and the variable
     * stayed null.
     */
    public void releaseConnection(Connection jdbcConnection) throws SQLException {
        if (jdbcConnection != null) {
            jdbcConnection.close();
        }
    }

    public void safeExecuteUpdate(String sql) throws SQLException {
        Connection conn = null;
        try {
            conn = takeConnection();
            Statement st = conn.createStatement();
            try {
                st.executeUpdate(sql);
            } finally {
                st.close();
            }
        } finally {
            releaseConnection(conn);
        }
    }

    /**
     * Returns true if at least one row matches. Both arguments go into the SQL text as given, so
     * any literal quotes must already be in where, as in "CONGLOMERATENAME = 'ORDERS_0'".
     */
    public boolean safeExecuteExistsQuery(String tableName, String where) throws SQLException {
        Connection conn = null;
        try {
            conn = takeConnection();
            Statement st = conn.createStatement();
            try {
                ResultSet rs = st.executeQuery("SELECT * FROM " + tableName + " WHERE " + where);
                return rs.next();
            } finally {
                st.close();
            }
        } finally {
            releaseConnection(conn);
        }
    }
}

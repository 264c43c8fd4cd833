/*
 * Stand-in for the Cloudscape 5.1 JDBC driver, which no package registry serves. It accepts
 * "jdbc:db2j:" URLs and hands each connection on to embedded Apache Derby, rewriting only the
 * Cloudscape SQL that Cloudscape51Policy sends and Derby lacks.
 */
package com.ibm.db2j.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.derby.jdbc.EmbeddedDriver;

public class DB2jDriver implements Driver {

    private static final String URL_PREFIX = "jdbc:db2j:";

    static {
        try {
            DriverManager.registerDriver(new DB2jDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // A new EmbeddedDriver boots Derby again after a full shutdown.
        final Connection derby = new EmbeddedDriver().connect("jdbc:derby:" + url.substring(URL_PREFIX.length()),
                                                              info);
        return (Connection) rewriting(derby, Connection.class);
    }

    private static String rewrite(String sql) {
        return sql.replace("CALL PropertyInfo::setDatabaseProperty('db2j.",
                           "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.")
                  .replaceAll("\\bTINYINT\\b", "SMALLINT");
    }

    /**
     * Rewrites the SQL that goes through execute and prepare calls, and wraps the statements made.
     */
    private static Object rewriting(Object target, Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            final String name = method.getName();
            if ((name.startsWith("execute") || name.startsWith("prepare")) && args != null
                && args[0] instanceof String) {
                args[0] = rewrite((String) args[0]);
            }
            final Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return name.equals("createStatement") ? rewriting(result, Statement.class) : result;
        });
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 5;
    }

    public int getMinorVersion() {
        return 1;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}

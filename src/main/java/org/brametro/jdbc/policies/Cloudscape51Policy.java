/*
 * Adapts the generic database policy to the engine reached through jdbc:db2j: URLs. It builds that
 * engine's CREATE TABLE, CREATE INDEX and right-outer-join SQL, maps JDBC type codes to column
 * types, creates databases and shuts the engine down. Keys come from in-memory TableSequence
 * counters rather than database sequences. Each counter is seeded from the current maximum of the
 * key column and stored in sequencesMap under its table name. initSequenceForTable or the first
 * nextvalForTable call creates a counter, nextvalForTable draws from it, and resetSequenceForTable
 * rewinds it to its seed without querying again.
 */
package org.brametro.jdbc.policies;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.brametro.jdbc.AbstractDatabasePolicy;
import org.brametro.jdbc.DBConnection;
import org.brametro.jdbc.DatabasePolicy;
import org.brametro.jdbc.DatabasePolicyVisitor;
import org.brametro.jdbc.JDBCConnectionProperties;
import org.brametro.jdbc.OuterJoinCondition;
import org.brametro.jdbc.SQLType;

public class Cloudscape51Policy extends AbstractDatabasePolicy {

    /**
     * Shared instance. sequencesMap belongs to each object, so callers share counters only if they
     * use this same instance.
     */
    public static final DatabasePolicy instance = new Cloudscape51Policy();

    /**
     * In-memory key counter for one table; nothing is written back to the database.
     */
    public static class TableSequence {

        private final int firstVal;

        private int nextVal;

        public TableSequence(int firstVal) {
            this.firstVal = firstVal;
            this.nextVal = firstVal;
        }

        /**
         * Returns the current value, then advances it. With a seed of 42 the calls yield 42, 43,
         * 44 and so on.
         */
        public int nextVal() {
            return nextVal++;
        }

        /**
         * Rewinds to the seed given at construction, so values handed out since then will be
         * issued again.
         */
        public void reset() {
            nextVal = firstVal;
        }
    }

    /**
     * Keyed by the exact tableName string with no case folding, so "orders" and "ORDERS" get
     * separate counters. The column name plays no part in the lookup.
     */
    private final Map<String, TableSequence> sequencesMap = new HashMap<String, TableSequence>();

    @Override
    public String buildConcatClause(String[] columns) {
        return SQL92Policy.buildConcatClause(columns);
    }

    /**
     * Joins the conditions with AND inside one ON clause. Two conditions (A.x = B.y) and (A.z =
     * B.w) give "A RIGHT OUTER JOIN B ON A.x = B.y AND A.z = B.w". An empty array leaves the text
     * ending in " ON ".
     */
    public String buildRightOuterJoinFromClause(String tableLeft, String tableRight, OuterJoinCondition[] conditions) {
        StringBuilder sb = new StringBuilder();
        sb.append(tableLeft);
        sb.append(" RIGHT OUTER JOIN ");
        sb.append(tableRight);
        sb.append(" ON ");
        for (int i = 0; i < conditions.length; i++) {
            if (i > 0) {
                sb.append(" AND ");
            }

            sb.append(conditions[i].expressionLeft);
            sb.append(' ');
            sb.append(conditions[i].expressionMiddle);
            sb.append(' ');
            sb.append(conditions[i].expressionRight);
        }

        return sb.toString();
    }

    /**
     * Returns null because the whole join condition is already carried by the ON clause built
     * above.
     */
    public String buildRightOuterJoinWhereClause(String tableLeft, String tableRight, OuterJoinCondition[] conditions) {
        return null;
    }

    /**
     * Creates the database as a side effect of the first connection, applies one database
     * property, and closes everything before returning the connection settings.
     */
    public JDBCConnectionProperties createDatabase(String jdbcUrl, String adminUser, String adminPassword)
        throws IOException, SQLException {

        try {
            // Loads the driver class so DriverManager can resolve the db2j URL. A missing class is
            // rethrown as SQLException to fit the declared exceptions.
            Class.forName(getDriverClassName());
        } catch (ClassNotFoundException e) {
            throw new SQLException("ClassNotFound : " + e);
        }

        // creation à la première connexion
        Connection jdbcConnection = DriverManager.getConnection(jdbcUrl + ";create=true", adminUser, adminPassword);
        Statement jdbcStatement = null;
        try {
            jdbcStatement = jdbcConnection.createStatement();
            // Row locking
            jdbcStatement.execute("CALL PropertyInfo::setDatabaseProperty('db2j.storage.rowLocking', 'false')");
        } finally {
            if (jdbcStatement != null) {
                jdbcStatement.close();
            }
            // Runs in finally, so the connection is closed even when the property call fails.
            jdbcConnection.close();
        }

        JDBCConnectionProperties result = new JDBCConnectionProperties();

        result.setProperty("label", "Cloudscape51");
        result.setProperty("url", jdbcUrl);
        result.setProperty("user", adminUser);
        result.setProperty("password", adminPassword);

        return result;
    }

    /**
     * Seeds a new counter from MAX(columnName) and stores it in sequencesMap, replacing any
     * counter already held for tableName.
     */
    private TableSequence createSequenceForTable(Connection jdbcConnection, String tableName, String columnName)
        throws SQLException {

        Statement st = null;
        ResultSet rs = null;
        int maxVal;
        try {
            st = jdbcConnection.createStatement();
            rs = st.executeQuery("SELECT MAX(" + columnName + ") FROM " + tableName);
            // MAX over an empty table still returns one row holding NULL, and getInt reads SQL
            // NULL as 0. An empty table therefore starts the sequence at 1. The else branch covers
            // a result with no row at all.
            if (rs.next()) {
                maxVal = rs.getInt(1);
            } else {
                maxVal = 0;
            }

            // Closes the result set and statement and sets the variables to null, so the finally
            // block closes them only if an exception skipped this step.
            rs.close();
            rs = null;

            st.close();
            st = null;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }

        // If the table's largest key is 41, the counter starts at 42. An empty table reads as 0
        // and starts at 1.
        TableSequence result = new TableSequence(maxVal + 1);
        sequencesMap.put(tableName, result);
        return result;
    }

    /**
     * Does nothing at all, not even index creation, when the catalog already lists the table.
     */
    public void createTable(DBConnection connection, String tableName, Column[] columns, String[] constraints)
        throws SQLException {

        // The name is upper-cased because unquoted SQL identifiers are stored in upper case in the
        // catalog.
        final boolean tableExist = connection.safeExecuteExistsQuery("sys.systables", "tablename = '"
                                                                                     + tableName.toUpperCase() + "'");

        if (!tableExist) {

            final StringBuilder sbTable = new StringBuilder();

            // Création de la table -----------------------------------

            sbTable.append("CREATE TABLE ").append(tableName).append(" (\n");
            for (int i = 0; i < columns.length; i++) {
                final Column col = columns[i];

                sbTable.append("  ").append(col.getName()).append(' ').append(getDatabaseType(col.getSqlType()));

                // Adds a comma after every column except the last one, and after the last one too
                // when constraints follow. Two columns and one constraint give "a INTEGER," then
                // "b DATE," then the constraint line.
                if (constraints.length > 0 || i != columns.length - 1) {
                    sbTable.append(',');
                }

                sbTable.append('\n');
            }

            for (int i = 0; i < constraints.length; i++) {
                sbTable.append("  ").append(constraints[i]);
                if (i < constraints.length - 1) {
                    sbTable.append(',');
                }
                sbTable.append('\n');
            }
            sbTable.append(')');

            connection.safeExecuteUpdate(sbTable.toString());

            // Indexes de la table -----------------------------------

            final SortedSet<Integer> toCreate = new TreeSet<Integer>();
            // Collects the distinct non-negative index groups. The TreeSet removes duplicates and
            // returns them in ascending order, and negative groups mean the column gets no index.
            for (int i = 0; i < columns.length; i++) {
                final Column col = columns[i];
                if (col.getIndexGroup() >= 0) {
                    toCreate.add(col.getIndexGroup());
                }
            }

            for (Integer indexI : toCreate) {
                // Each group becomes one index named after the table and group number. Groups {0,
                // 0, 1} on an ORDERS table produce ORDERS_0 over two columns and ORDERS_1 over
                // one.
                final String indexName = tableName + "_" + indexI;
                final StringBuilder sb = new StringBuilder();
                sb.append("CREATE INDEX ").append(indexName).append(" ON ").append(tableName).append(" (\n");
                // Liste de colonnes
                {
                    boolean firstColumn = true;
                    // Columns appear in the index in their declaration order within the columns
                    // array.
                    for (int i = 0; i < columns.length; i++) {
                        final Column col = columns[i];
                        if (col.getIndexGroup() == indexI) {
                            if (!firstColumn) {
                                sb.append(',');
                            }
                            sb.append("\n  ").append(col.getName());
                            firstColumn = false;
                        }
                    }
                }
                sb.append(')');
                connection.safeExecuteUpdate(sb.toString());
            }
        }
    }

    public void createUser(DBConnection connection, String userName, String userPassword) throws SQLException {
        throw new SQLException(Cloudscape51Policy.class.toString() + ".createUser : not implemented");
    }

    /**
     * Treats the database as present when the path taken from the URL names an existing directory.
     */
    public boolean databaseExists(String jdbcUrl) throws IOException, SQLException {
        File rootDir = extractDatabaseRootDirFromJdbcURL(jdbcUrl);
        return rootDir.exists() && rootDir.isDirectory();
    }

    public void deleteTable(DBConnection connection, String tableName) throws SQLException {
        SQL92Policy.deleteTable(connection, tableName);
    }

    /**
     * Strips the prefix and any ";attribute" suffix. "jdbc:db2j:/data/db;create=true" yields the
     * file "/data/db". A ';' straight after the prefix is not stripped, because only a positive
     * index counts. A URL with another prefix throws SQLException.
     */
    private File extractDatabaseRootDirFromJdbcURL(String jdbcUrl) throws SQLException {
        String s = jdbcUrl.trim();
        final String urlPrefix = getUrlPrefix();

        if (!s.startsWith(urlPrefix)) {
            throw new SQLException("JDBC URL don't start with " + urlPrefix + " [" + jdbcUrl + "]");
        }

        s = s.substring(urlPrefix.length());
        final int iAttributeBegin = s.indexOf(';');
        if (iAttributeBegin > 0) {
            s = s.substring(0, iAttributeBegin);
        }

        return new File(s);
    }

    /**
     * Translates a JDBC type code into column DDL. NUMERIC, CHAR and VARCHAR require a precision;
     * any type code not listed throws SQLException.
     */
    public String getDatabaseType(SQLType sqlType) throws SQLException {
        Integer precision = sqlType.getPrecision();
        switch (sqlType.getSqlType()) {
            case Types.BIT:
                return "BIT";

            case Types.TINYINT:
                return "TINYINT";

            case Types.SMALLINT:
                return "SMALLINT";

            case Types.INTEGER:
                return "INTEGER";

            case Types.FLOAT:
                return "FLOAT";

            case Types.DOUBLE:
                return "DOUBLE";

            case Types.NUMERIC:
                // Precision 0 gives DECIMAL, 1 or 2 gives TINYINT, 3 or 4 gives SMALLINT, and
                // anything larger gives INTEGER. A precision of 3 therefore maps to SMALLINT, and
                // negative values fall into the TINYINT branch.
                if (precision == null) {
                    throw new SQLException("Provide a precision for NUMERIC");
                }

                if (precision == 0) {
                    return "DECIMAL";
                }

                if (precision <= 2) {
                    return "TINYINT";
                }

                if (precision <= 4) {
                    return "SMALLINT";
                }

                return "INTEGER";

            case Types.DECIMAL:
                return "DECIMAL";

            case Types.CHAR:
                if (precision == null) {
                    throw new SQLException("Provide a precision for CHAR");
                }

                return "CHAR(" + precision + ")";

            case Types.VARCHAR:
                if (precision == null) {
                    throw new SQLException("Provide a precision for VARCHAR");
                }

                return "VARCHAR(" + precision + ")";

            case Types.DATE:
                return "DATE";

            default:
                throw new SQLException("Unexpected sql type : " + sqlType);
        }
    }

    public String getDriverClassName() {
        return "com.ibm.db2j.jdbc.DB2jDriver";
    }

    /**
     * Uses the database directory taken from the URL. If the URL does not carry this policy's
     * prefix, it logs and falls back to the process working directory instead of failing.
     */
    public File getLogDirectory(String jdbcUrl) {
        try {
            return extractDatabaseRootDirFromJdbcURL(jdbcUrl);
        } catch (SQLException e) {
            File currentDir = new File(System.getProperty("user.dir"));
            System.out.println("Logging to " + currentDir);
            return currentDir;
        }
    }

    public String getPolicyName() {
        return "Cloudscape";
    }
    
    public String getDatabaseProductName() {
        return "DBMS:cloudscape";
    }

    public String getUrlPrefix() {
        return "jdbc:db2j:";
    }

    public int getTransactionIsolationForImport() {
        return Connection.TRANSACTION_SERIALIZABLE;
    }

    /**
     * Borrows a connection from the DBConnection and always hands it back in finally, even if the
     * MAX query fails. Any existing counter for the table is replaced by a fresh one.
     */
    public void initSequenceForTable(DBConnection connection, String tableName, String columnName) throws SQLException {
        Connection conn = null;
        try {
            conn = connection.takeConnection();
            createSequenceForTable(conn, tableName, columnName);
        } finally {
            connection.releaseConnection(conn);
        }
    }

    /**
     * Does nothing when no counter exists yet, so the next nextvalForTable call seeds from MAX
     * instead.
     */
    public void resetSequenceForTable(DBConnection connection, String tableName, String columnName)
        throws SQLException {
        TableSequence seq = sequencesMap.get(tableName);
        if (seq != null) {
            seq.reset();
        }
    }

    /**
     * Creates the counter lazily on the first request for a table, using the caller's connection
     * for the MAX query.
     */
    public int nextvalForTable(Connection jdbcConnection, String tableName, String columnName) throws SQLException {
        TableSequence seq = sequencesMap.get(tableName);
        if (seq == null) {
            System.out.println("Recreate seq for table " + tableName);
            seq = createSequenceForTable(jdbcConnection, tableName, columnName);
        }
        return seq.nextVal();
    }

    /**
     * The connection argument is not used. The URL carries no database name, so it targets the
     * engine as a whole. Any SQLException from the shutdown connection is swallowed, so this
     * method fails only if closing a returned connection fails.
     */
    public void shutdown(DBConnection connection) throws SQLException {
        {
            Connection conn = null;
            try {
                conn = DriverManager.getConnection("jdbc:db2j:;shutdown=true");
            } catch (SQLException e) {
                // OK
                
            } finally {
                if (conn != null) {
                    conn.close();
                }
            }
        }
    }

    /**
     * Compares both sides in upper case, so the check ignores the case of the stored name.
     */
    public boolean tableExist(DBConnection connection, String tableName) throws SQLException {
        return connection.safeExecuteExistsQuery("sys.systables", "UPPER(tablename) = '" + tableName.toUpperCase()
                                                                  + "'");
    }

    public boolean userExist(DBConnection connection, String userName) throws SQLException {
        throw new RuntimeException("TODO");
    }

    public String quoteColumnName(String columnName) {
        return SQL92Policy.quoteColumnName(columnName);
    }

    public String quoteTableName(String tableName) {
        return SQL92Policy.quoteTableName(tableName);
    }

    public void setClob(Connection jdbcConnection, String tableName, String columnName, Object[][] whereColumns,
                        String longString) throws SQLException {
        SQL92Policy.setClobAsString(jdbcConnection, tableName, columnName, whereColumns, longString);
    }

    @Override
    public void accept(DatabasePolicyVisitor visitor) {
        visitor.visitCloudscape51();
    }


    @Override
    public void dropIndex(DBConnection connection, String tableName, String indexName) throws SQLException {
        SQL92Policy.dropIndex(connection, tableName, indexName);        
    }

    @Override
    public String paginationProlog() {
        throw new UnsupportedOperationException("pagination");
    }

    @Override
    public String paginationEpilog(int offset, int pageSize) {
        throw new UnsupportedOperationException("pagination");
    }


}

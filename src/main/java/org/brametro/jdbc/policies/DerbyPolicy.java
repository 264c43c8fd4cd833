/*
 * Adapts the generic database policy to the embedded Derby engine. It builds CREATE TABLE and
 * CREATE INDEX statements, maps JDBC type codes to Derby column types, creates users and shuts the
 * engine down. createDatabase only assembles connection settings and opens no connection. Keys
 * come from in-memory TableSequence counters, seeded from the key column's current maximum and
 * kept per table name in sequencesMap. These counters are created by initSequenceForTable or
 * lazily by nextvalForTable, and resetSequenceForTable rewinds them.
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
import org.brametro.jdbc.DatabasePolicyVisitor;
import org.brametro.jdbc.JDBCConnectionProperties;
import org.brametro.jdbc.OuterJoinCondition;
import org.brametro.jdbc.SQLType;

public class DerbyPolicy extends AbstractDatabasePolicy {

    /**
     * The constructor is private, so this is the only instance and the only holder of the sequence
     * counters.
     */
    static public final DerbyPolicy instance = new DerbyPolicy();

    /**
     * Keyed by the exact tableName string, so names that differ only in case get separate
     * counters.
     */
    private final Map<String, TableSequence> sequencesMap = new HashMap<String, TableSequence>();

    /**
     * Counter for one table that lives only in memory.
     */
    public static class TableSequence {

        private final int firstVal;

        private int nextVal;

        public TableSequence(int firstVal) {
            this.firstVal = firstVal;
            this.nextVal = firstVal;
        }

        /**
         * Post-increment: a seed of 7 yields 7, then 8.
         */
        public int nextVal() {
            return nextVal++;
        }

        /**
         * Rewinds to the seed, so previously issued values will be handed out again.
         */
        public void reset() {
            nextVal = firstVal;
        }
    }

    private DerbyPolicy() {

    }

    @Override
    public String buildConcatClause(String[] columns) {
        return SQL92Policy.buildConcatClause(columns);
    }

    /**
     * A single condition (A.id = B.aid) gives "A RIGHT OUTER JOIN B ON A.id = B.aid". Further
     * conditions are appended with AND.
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
     * Returns null because the join condition lives entirely in the ON clause.
     */
    public String buildRightOuterJoinWhereClause(String tableLeft, String tableRight, OuterJoinCondition[] conditions) {
        return null;
    }

    private String extractDatabasePathFromJdbcUrl(String jdbcUrl) {
        final String addressPart = jdbcUrl.substring(getUrlPrefix().length());
        final int iProps = addressPart.indexOf(';');
        final String pathStr;
        if (iProps < 0) {
            pathStr = addressPart;
        } else {
            pathStr = addressPart.substring(0, iProps);
        }
        return pathStr;
    }

    /**
     * No database is created or contacted here. The user stored in the result is always "sa",
     * whatever adminUser was passed, while the password is passed through unchanged.
     */
    public JDBCConnectionProperties createDatabase(String jdbcUrl, String adminUser, String adminPassword)
        throws IOException, SQLException {

        adminUser = "sa";

        JDBCConnectionProperties result = new JDBCConnectionProperties();

        result.setProperty("label", "Derby");
        result.setProperty("url", jdbcUrl);
        result.setProperty("user", adminUser);
        result.setProperty("password", adminPassword);

        return result;
    }

    /**
     * Runs CREATE TABLE without checking whether the table already exists, then creates one index
     * per non-negative index group.
     */
    public void createTable(DBConnection connection, String tableName, Column[] columns, String[] constraints)
        throws SQLException {

        final StringBuilder sbTable = new StringBuilder();

        // Création de la table -----------------------------------

        sbTable.append("CREATE TABLE ").append(tableName).append(" (\n");
        for (int i = 0; i < columns.length; i++) {
            final Column col = columns[i];
            
            // Puts the separator before every column except the first, so no trailing comma is
            // left.
            if (i > 0) {
                sbTable.append(",\n");
            }

            sbTable.append("  ").append(quoteColumnName(col.getName())).append(' ')
                   .append(getDatabaseType(col.getSqlType()));

            // An index group of -2 marks a NOT NULL column. Being negative, it also keeps the
            // column out of every index.
            if (col.getIndexGroup() == -2) {
                sbTable.append(" NOT NULL");
            }
        }

        // Each constraint is preceded by ",\n", so it follows the last column directly. Columns a
        // and b with constraint c give "a ..,\n b ..,\nc)".
        for (int i = 0; i < constraints.length; i++) {
            sbTable.append(",\n");
            sbTable.append(constraints[i]);
        }
        sbTable.append(')');

        connection.safeExecuteUpdate(sbTable.toString());

        // Indexes de la table -----------------------------------

        final SortedSet<Integer> toCreate = new TreeSet<Integer>();
        // The TreeSet keeps each group once and sorts them in ascending order, so indexes are
        // created in ascending group order.
        for (int i = 0; i < columns.length; i++) {
            final Column col = columns[i];
            if (col.getIndexGroup() >= 0) {
                toCreate.add(col.getIndexGroup());
            }
        }

        for (Integer indexI : toCreate) {
            // Group 2 on table T produces an index named T_2.
            final String indexName = tableName + "_" + indexI;
            final StringBuilder sb = new StringBuilder();
            sb.append("CREATE INDEX ").append(indexName).append(" ON ").append(tableName).append(" (\n");
            // Liste de colonnes
            {
                boolean firstColumn = true;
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

    /**
     * Doubles any single quote in the password so it stays inside the SQL literal: pa'ss becomes
     * 'pa''ss'. A null password becomes the text 'null'. The user name is inserted without
     * quoting.
     */
    public void createUser(DBConnection connection, String userName, String userPassword) throws SQLException {
        connection.safeExecuteUpdate("CREATE USER " + userName + " PASSWORD '"
                                     + String.valueOf(userPassword).replace("'", "''") + "'");
    }

    /**
     * Always returns true, without looking at the URL.
     */
    public boolean databaseExists(String jdbcUrl) throws IOException, SQLException {

        return true;
    }

    private boolean databaseExistsEmbedded(String databasePath) {
        final File propertiesFile = new File(databasePath + ".properties");
        if (!propertiesFile.exists()) {
            return false;
        }

        return true;
    }

    public void deleteTable(DBConnection connection, String tableName) throws SQLException {
        SQL92Policy.deleteTable(connection, tableName);
    }

    /**
     * Translates a JDBC type code into Derby column DDL. TINYINT is widened to SMALLINT, and any
     * type code not listed throws SQLException.
     */
    public String getDatabaseType(SQLType sqlType) throws SQLException {
        Integer precision = sqlType.getPrecision();
        switch (sqlType.getSqlType()) {

            case Types.BIT:
                return "BIT";

            case Types.TINYINT:
                return "SMALLINT";

            case Types.SMALLINT:
                return "SMALLINT";

            case Types.INTEGER:
                return "INTEGER";

            case Types.FLOAT:
                return "FLOAT";

            case Types.DOUBLE:
                return "DOUBLE";

            case Types.NUMERIC:
                if (precision == null) {
                    throw new SQLException("Provide a precision for NUMERIC");
                }
                
                // Precision 0 gives DECIMAL, up to 4 gives SMALLINT, 5 to 9 gives INTEGER, 10 to
                // 18 gives BIGINT, and larger values fall back to DECIMAL. For example, precision
                // 12 maps to BIGINT.
                if (precision == 0) {
                    return "DECIMAL";
                }

                if (precision <= 2) {
                    return "SMALLINT";
                }

                if (precision <= 4) {
                    return "SMALLINT";
                }

                if (precision <= 9) {
                    return "INTEGER";
                }

                if (precision <= 18) {
                    return "BIGINT";
                }
                
                return "DECIMAL";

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

            case Types.CLOB:
                return "CLOB";

            case Types.TIME:
                return "TIME";

            case Types.TIMESTAMP:
                return "TIMESTAMP";

            case Types.DATE:
                return "DATE";

            default:
                throw new SQLException("Unexpected sql type : " + sqlType);
        }
    }

    public String getDriverClassName() {
        return "org.apache.derby.jdbc.EmbeddedDriver";
    }

    /**
     * Returns the parent of the path after the prefix, so "jdbc:derby:/data/db" logs to "/data". A
     * bare name such as "jdbc:derby:db" has no parent and yields null. URLs with another prefix
     * fall back to the working directory.
     */
    public File getLogDirectory(String jdbcUrl) {
        final String urlPrefix = getUrlPrefix();
        if (jdbcUrl.startsWith(urlPrefix)) {
            return new File(jdbcUrl.substring(urlPrefix.length())).getParentFile();
        }

        return new File(System.getProperty("user.dir"));
    }

    public String getPolicyName() {
        return "Derby";
    }
    
    public String getDatabaseProductName() {
        return "Derby";
    }

    public String getUrlPrefix() {
        return "jdbc:derby:";
    }

    public int getTransactionIsolationForImport() {
        return Connection.TRANSACTION_READ_UNCOMMITTED;
    }

    /**
     * Queries MAX(columnName) and stores a counter seeded one above it, replacing any counter
     * already held for the table. A maximum of 99 makes the next key 100.
     */
    private TableSequence createSequenceForTable(Connection jdbcConnection, String tableName, String columnName)
        throws SQLException {
        Statement st = null;
        ResultSet rs = null;
        int maxVal;
        try {
            st = jdbcConnection.createStatement();
            rs = st.executeQuery("SELECT MAX(" + columnName + ") FROM " + tableName);
            if (rs.next()) {
                // MAX over an empty table returns one NULL row, which getInt reads as 0, so the
                // sequence starts at 1.
                maxVal = rs.getInt(1);
            } else {
                maxVal = 0;
            }

            // Closing here and setting the variables to null lets the finally block close them
            // only when an exception skipped this step.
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

        final TableSequence result = new TableSequence(maxVal + 1);
        sequencesMap.put(tableName, result);
        return result;
    }

    /**
     * Borrows a connection and returns it in finally, even if the MAX query fails. Calling this
     * again re-reads MAX and replaces the counter.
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
     * A table without a counter is left alone, and its first nextvalForTable call seeds one from
     * MAX.
     */
    public void resetSequenceForTable(DBConnection connection, String tableName, String columnName)
        throws SQLException {
        final TableSequence seq = sequencesMap.get(tableName);
        if (seq != null) {
            seq.reset();
        }
    }

    /**
     * Seeds the counter lazily with the caller's connection the first time a table is asked for a
     * key.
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
     * Derby reports a completed engine shutdown by throwing SQLException, so the catch is the
     * expected path. A connection that opens means the shutdown did not happen; it is closed, and
     * then a SQLException is raised. The connection argument is not used.
     */
    public void shutdown(DBConnection connection) throws SQLException {
        boolean throwException = false;
        Connection conn = null;
        try {
            // The prefix followed directly by ";shutdown=true" names no database, so the request
            // targets the whole embedded engine.
            conn = DriverManager.getConnection(getUrlPrefix() + ";shutdown=true");

            // si arrive là c'est une erreur
            throwException = true;
        } catch (SQLException e) {
            // OK
            throwException = false;
        } finally {
            if (conn != null) {
                conn.close();
            }
        }

        if (throwException) {
            throw new SQLException();
        }
    }

    /**
     * Upper-cases both the stored name and the argument, so the lookup ignores case.
     */
    public boolean tableExist(DBConnection connection, String tableName) throws SQLException {
        return connection.safeExecuteExistsQuery("SYS.SYSTABLES", "UPPER(TABLENAME) = '" + tableName.toUpperCase()
                                                                  + "'");
    }

    /**
     * Reports every user as existing, without querying the database.
     */
    public boolean userExist(DBConnection connection, String userName) throws SQLException {
        return true;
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
        visitor.visitDerby();
    }


    @Override
    public void dropIndex(DBConnection connection, String tableName, String indexName) throws SQLException {
        SQL92Policy.dropIndex(connection, tableName, indexName);        
    }

    /**
     * Both pagination hooks throw UnsupportedOperationException, so any caller that asks this
     * policy for paged SQL fails at once.
     */
    @Override
    public String paginationProlog() {
        throw new UnsupportedOperationException("pagination");
    }

    @Override
    public String paginationEpilog(int offset, int pageSize) {
        throw new UnsupportedOperationException("pagination");
    }

}

/*
 * States what each database engine's policy must provide: SQL text builders and type names, DDL
 * run through a DBConnection, a sequence emulated per table column, and database creation, lookup
 * and shutdown. Methods that take a DBConnection open their own connections. nextvalForTable and
 * setClob instead run on the caller's java.sql.Connection. accept lets a caller branch on the
 * engine by calling back the matching visitor method.
 */
package org.brametro.jdbc;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * One database's dialect and habits.
 */
public interface DatabasePolicy {

    /**
     * A column of a table to create.
     */
    public static class Column {

        private final String name;

        private final SQLType sqlType;

        /**
         * Columns with the same group number >= 0 share one index. For example, group 0 on table
         * ORDERS yields the index ORDERS_0.
         */
        private final int indexGroup;

        /**
         * @param indexGroup a group >= 0 puts the column in the index &lt;table&gt;_&lt;group&gt;, -2 marks it
         *            NOT NULL where the policy does so, -1 neither.
         */
        public Column(String name, SQLType sqlType, int indexGroup) {
            this.name = name;
            this.sqlType = sqlType;
            this.indexGroup = indexGroup;
        }

        public String getName() {
            return name;
        }

        public SQLType getSqlType() {
            return sqlType;
        }

        public int getIndexGroup() {
            return indexGroup;
        }
    }

    /**
     * The tests expect exactly one callback, to the method for the policy's own engine.
     */
    void accept(DatabasePolicyVisitor visitor);

    String buildConcatClause(String[] columns);

    String buildRightOuterJoinFromClause(String tableLeft, String tableRight, OuterJoinCondition[] conditions);

    /**
     * The Derby test expects null here, because its FROM clause already holds every join
     * condition.
     */
    String buildRightOuterJoinWhereClause(String tableLeft, String tableRight, OuterJoinCondition[] conditions);

    /**
     * The properties returned are what DBConnection connects with, and their user may differ from
     * adminUser.
     */
    JDBCConnectionProperties createDatabase(String jdbcUrl, String adminUser, String adminPassword)
        throws IOException, SQLException;

    /**
     * The Cloudscape test calls this a second time on an existing table and expects no error, with
     * the table's columns and rows unchanged.
     */
    void createTable(DBConnection connection, String tableName, Column[] columns, String[] constraints)
        throws SQLException;

    void createUser(DBConnection connection, String userName, String userPassword) throws SQLException;

    /**
     * The Cloudscape test expects an SQLException, not false, for a URL with another policy's
     * prefix.
     */
    boolean databaseExists(String jdbcUrl) throws IOException, SQLException;

    void deleteTable(DBConnection connection, String tableName) throws SQLException;

    void dropIndex(DBConnection connection, String tableName, String indexName) throws SQLException;

    String getDatabaseProductName();

    /**
     * Throws an SQLException when a type needs a precision that is null. The Derby test checks
     * this for NUMERIC, CHAR, VARCHAR and BLOB.
     */
    String getDatabaseType(SQLType sqlType) throws SQLException;

    String getDriverClassName();

    /**
     * The tests expect the user.dir folder for a URL with another policy's prefix.
     */
    File getLogDirectory(String jdbcUrl);

    String getPolicyName();

    int getTransactionIsolationForImport();

    String getUrlPrefix();

    /**
     * The tests call this before nextvalForTable on a table that has rows. The next value is then
     * one past the column's maximum: rows 1 to 3 give 4.
     */
    void initSequenceForTable(DBConnection connection, String tableName, String columnName) throws SQLException;

    int nextvalForTable(Connection jdbcConnection, String tableName, String columnName) throws SQLException;

    String paginationEpilog(int offset, int pageSize);

    String paginationProlog();

    String quoteColumnName(String columnName);

    String quoteTableName(String tableName);

    /**
     * After a reset, the tests expect the next value to be computed again from the column's
     * maximum.
     */
    void resetSequenceForTable(DBConnection connection, String tableName, String columnName) throws SQLException;

    void setClob(Connection jdbcConnection, String tableName, String columnName, Object[][] whereColumns,
                 String longString) throws SQLException;

    void shutdown(DBConnection connection) throws SQLException;

    /**
     * The tests find a table created in upper case under a lower-case name.
     */
    boolean tableExist(DBConnection connection, String tableName) throws SQLException;

    boolean userExist(DBConnection connection, String userName) throws SQLException;
}

/*
 * Holds static SQL-92 text builders and statements for the policies to share; the private
 * constructor stops instances. Table, column and index names go into the SQL exactly as given,
 * except where the quote methods wrap them. setClobAsString binds its string and match values as
 * statement parameters rather than splicing them into the text.
 */
package org.brametro.jdbc.policies;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.brametro.jdbc.DBConnection;

/**
 * SQL-92 helpers shared by the policies.
 */
public class SQL92Policy {

    private SQL92Policy() {

    }

    public static String buildConcatClause(String[] columns) {
        // For example, {"A.X", "B.Y", "'z'"} gives "A.X || B.Y || 'z'". One column comes back
        // unchanged, and an empty array gives "".
        return String.join(" || ", columns);
    }

    public static String quoteColumnName(String columnName) {
        // Double quotes make a delimited identifier in SQL-92, which keeps its case and may be a
        // reserved word such as Order.
        return '"' + columnName + '"';
    }

    public static String quoteTableName(String tableName) {
        return '"' + tableName + '"';
    }

    public static void deleteTable(DBConnection connection, String tableName) throws SQLException {
        connection.safeExecuteUpdate("DROP TABLE " + tableName);
    }

    public static void dropIndex(DBConnection connection, String tableName, String indexName) throws SQLException {
        connection.safeExecuteUpdate("DROP INDEX " + indexName);
    }

    /**
     * Sets the column to the string in the rows where every {columnName, value} pair of whereColumns
     * matches.
     */
    public static void setClobAsString(Connection jdbcConnection, String tableName, String columnName,
                                       Object[][] whereColumns, String longString) throws SQLException {
        final StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append(tableName).append(" SET ").append(columnName).append(" = ?");
        for (int i = 0; i < whereColumns.length; i++) {
            // The first pair opens WHERE and the rest add AND. For example,
            // {{"NAME","a"},{"ID",2}} gives "UPDATE CLOBS SET BODY = ? WHERE NAME = ? AND ID = ?".
            // An empty array adds no WHERE, so every row is updated.
            sb.append(i == 0 ? " WHERE " : " AND ").append(whereColumns[i][0]).append(" = ?");
        }

        final PreparedStatement ps = jdbcConnection.prepareStatement(sb.toString());
        try {
            ps.setString(1, longString);
            for (int i = 0; i < whereColumns.length; i++) {
                // Parameter 1 is the string, so the match values start at 2, in the same order as
                // their placeholders.
                ps.setObject(i + 2, whereColumns[i][1]);
            }
            ps.executeUpdate();
        } finally {
            // Closes the statement even if the update throws; the connection belongs to the caller
            // and stays open.
            ps.close();
        }
    }
}

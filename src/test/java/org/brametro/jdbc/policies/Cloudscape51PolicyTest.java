/*
 * Tests Cloudscape51Policy against one database, created once per class in a class-scoped
 * temporary folder. Every test shares the static DBConnection and database, so each test uses its
 * own table names to keep from colliding. The tests cover database lookup, createTable with
 * constraints and an index group, the sequence emulation, setClob, SQL fragments, NUMERIC mapping,
 * the log folder and the visitor. shutdown is left to a separate class, since it affects the whole
 * JVM.
 */
package org.brametro.jdbc.policies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.brametro.jdbc.DBConnection;
import org.brametro.jdbc.DatabasePolicy;
import org.brametro.jdbc.DatabasePolicy.Column;
import org.brametro.jdbc.DatabasePolicyVisitor;
import org.brametro.jdbc.OuterJoinCondition;
import org.brametro.jdbc.SQLType;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Cloudscape51PolicyTest {

    /**
     * The class rule makes the folder before the BeforeClass method runs and deletes it after the
     * last test.
     */
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    private static final DatabasePolicy policy = Cloudscape51Policy.instance;

    private static String url;

    private static DBConnection connection;

    @BeforeClass
    public static void createDatabase() throws Exception {
        // The URL has no create attribute, so the tests rely on createDatabase to make the
        // database, as createDatabaseThenDatabaseExists checks.
        url = "jdbc:db2j:" + folder.getRoot() + "/db";
        connection = new DBConnection(policy, policy.createDatabase(url, "admin", "secret"));
    }

    private static void createKeyTable(String tableName) throws SQLException {
        // ID, at group -1, gets neither an index nor NOT NULL. KIND and NAME form the index
        // <table>_0. KIND's NUMERIC precision 2 maps to TINYINT on this policy.
        policy.createTable(connection, tableName, new Column[] {
            new Column("ID", new SQLType(Types.INTEGER), -1),
            new Column("KIND", new SQLType(Types.NUMERIC, 2), 0),
            new Column("NAME", new SQLType(Types.VARCHAR, 20), 0) }, new String[] { "PRIMARY KEY (ID)",
            "UNIQUE (NAME)" });
    }

    @Test
    public void createDatabaseThenDatabaseExists() throws Exception {
        assertTrue(policy.databaseExists(url));
        assertFalse(policy.databaseExists("jdbc:db2j:" + folder.getRoot() + "/never"));
        try {
            // A URL with another policy's prefix must throw rather than report false.
            policy.databaseExists("jdbc:derby:" + folder.getRoot() + "/db");
            fail("another prefix");
        } catch (SQLException e) {
            // attendu
        }
    }

    @Test
    public void createTableWithConstraintsAndIndexOnce() throws Exception {
        createKeyTable("ORDERS");
        // SYS.SYSCONGLOMERATES has a row per index by name, so this shows that group 0 built
        // ORDERS_0.
        assertTrue(connection.safeExecuteExistsQuery("SYS.SYSCONGLOMERATES", "CONGLOMERATENAME = 'ORDERS_0'"));
        connection.safeExecuteUpdate("INSERT INTO ORDERS VALUES (1, 12, 'a')");
        try {
            // The second row repeats NAME 'a', so the UNIQUE constraint must reject it with SQL
            // state 23505, a unique violation.
            connection.safeExecuteUpdate("INSERT INTO ORDERS VALUES (2, 12, 'a')");
            fail("NAME is UNIQUE");
        } catch (SQLException e) {
            assertEquals("23505", e.getSQLState());
        }

        // This second createTable on ORDERS, with other columns, must neither fail nor replace the
        // table: the next check still finds the first row with its original columns.
        policy.createTable(connection, "ORDERS", new Column[] { new Column("OTHER", new SQLType(Types.DATE), -1) },
                           new String[0]);
        assertTrue(connection.safeExecuteExistsQuery("ORDERS", "ID = 1 AND KIND = 12 AND NAME = 'a'"));
    }

    @Test
    public void tableExistThenDeleteTable() throws Exception {
        createKeyTable("DROPPED");
        // The lower-case name finds the upper-case table.
        assertTrue(policy.tableExist(connection, "dropped"));
        policy.deleteTable(connection, "DROPPED");
        assertFalse(policy.tableExist(connection, "DROPPED"));
    }

    @Test
    public void sequenceStartsPastTheMaximumAndResets() throws Exception {
        createKeyTable("SEQ");
        // The largest ID is 8, so after initSequenceForTable the sequence gives 9, then 10.
        connection.safeExecuteUpdate("INSERT INTO SEQ (ID, NAME) VALUES (7, 'a'), (8, 'b')");
        policy.initSequenceForTable(connection, "SEQ", "ID");
        final Connection conn = connection.takeConnection();
        try {
            assertEquals(9, policy.nextvalForTable(conn, "SEQ", "ID"));
            assertEquals(10, policy.nextvalForTable(conn, "SEQ", "ID"));
            // 9 and 10 were never inserted, so the reset recomputes from the maximum, 8, and the
            // next value is 9 again.
            policy.resetSequenceForTable(connection, "SEQ", "ID");
            assertEquals(9, policy.nextvalForTable(conn, "SEQ", "ID"));
        } finally {
            connection.releaseConnection(conn);
        }
    }

    @Test
    public void setClobWritesTheMatchingRowOnly() throws Exception {
        // The table is made with plain SQL rather than createTable, so setClob is tested on a
        // table the policy did not build.
        connection.safeExecuteUpdate("CREATE TABLE NOTES (ID INTEGER, BODY CLOB)");
        connection.safeExecuteUpdate("INSERT INTO NOTES (ID) VALUES (1), (2)");
        // 100000 characters checks that the whole value is stored and read back without being cut.
        final String longString = "y".repeat(100000);
        final Connection conn = connection.takeConnection();
        try {
            // Only the row with ID 1 matches, so the second row's BODY must stay null.
            policy.setClob(conn, "NOTES", "BODY", new Object[][] { { "ID", 1 } }, longString);
            final ResultSet rs = conn.createStatement().executeQuery("SELECT BODY FROM NOTES ORDER BY ID");
            rs.next();
            assertEquals(longString, rs.getString(1));
            rs.next();
            assertNull(rs.getString(1));
        } finally {
            connection.releaseConnection(conn);
        }
    }

    @Test
    public void sqlFragments() {
        // One condition gives "left middle right" after ON.
        assertEquals("A RIGHT OUTER JOIN B ON A.ID = B.A_ID",
                     policy.buildRightOuterJoinFromClause("A", "B", new OuterJoinCondition[] {
                         new OuterJoinCondition("A.ID", "=", "B.A_ID") }));
        assertEquals("\"Group\"", policy.quoteTableName("Group"));
    }

    @Test
    public void getDatabaseTypeNumericPrecision() throws Exception {
        // Maps the sampled precisions 0, 2, 4 and 5 to DECIMAL, TINYINT, SMALLINT and INTEGER.
        // Derby instead maps precision 2 to SMALLINT.
        final String[] numeric = { "DECIMAL", "TINYINT", "SMALLINT", "INTEGER" };
        final int[] precisions = { 0, 2, 4, 5 };
        for (int i = 0; i < precisions.length; i++) {
            assertEquals(numeric[i], policy.getDatabaseType(new SQLType(Types.NUMERIC, precisions[i])));
        }
        try {
            policy.getDatabaseType(new SQLType(Types.NUMERIC));
            fail("no NUMERIC without a precision");
        } catch (SQLException e) {
            // attendu
        }
    }

    @Test
    public void getLogDirectory() {
        // For this policy, the log folder is the database path itself, with the attributes after
        // ';' dropped.
        assertEquals(new File("/data/shop"), policy.getLogDirectory("jdbc:db2j:/data/shop;create=true"));
        // A URL with the Derby prefix is not this policy's, so the user.dir folder comes back.
        assertEquals(new File(System.getProperty("user.dir")), policy.getLogDirectory("jdbc:derby:/data/shop"));
    }

    @Test
    public void acceptCallsVisitCloudscape51() {
        final StringBuilder visited = new StringBuilder();
        // Each callback appends its own tag, so the exact string "Cloudscape51" shows one call to
        // the Cloudscape method and none to the Derby method.
        policy.accept(new DatabasePolicyVisitor() {
            public void visitCloudscape51() {
                visited.append("Cloudscape51");
            }

            public void visitDerby() {
                visited.append("Derby");
            }
        });
        assertEquals("Cloudscape51", visited.toString());
    }
}

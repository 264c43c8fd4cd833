/*
 * Tests DerbyPolicy against one database created once per class in a class-scoped temporary
 * folder, with every test sharing the static properties and DBConnection. Each test therefore
 * creates tables under its own names. The tests check the properties createDatabase returns, NOT
 * NULL through group -2, index creation and dropIndex, and the sequence emulation. They also check
 * setClob with several match pairs, SQL fragments, type mapping with its precision rules, the log
 * folder and the visitor. Shutdown is tested in a separate class, since it stops the engine for
 * the JVM.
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
import org.brametro.jdbc.JDBCConnectionProperties;
import org.brametro.jdbc.OuterJoinCondition;
import org.brametro.jdbc.SQLType;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DerbyPolicyTest {

    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    private static final DatabasePolicy policy = DerbyPolicy.instance;

    /**
     * Kept so a test can inspect the label and user that createDatabase chose.
     */
    private static JDBCConnectionProperties properties;

    private static DBConnection connection;

    @BeforeClass
    public static void createDatabase() throws Exception {
        // The create attribute asks Derby to make the database at this path.
        final String url = "jdbc:derby:" + folder.getRoot() + "/db;create=true";
        properties = policy.createDatabase(url, "admin", "secret");
        connection = new DBConnection(policy, properties);
    }

    private static void createKeyTable(String tableName) throws SQLException {
        // ID's group -2 asks for NOT NULL, NAME's group 0 builds the index <table>_0, and BODY's
        // -1 asks for neither. The CLOB has no precision, which getDatabaseType accepts.
        policy.createTable(connection, tableName, new Column[] {
            new Column("ID", new SQLType(Types.INTEGER), -2),
            new Column("NAME", new SQLType(Types.VARCHAR, 20), 0),
            new Column("BODY", new SQLType(Types.CLOB), -1) }, new String[] { "PRIMARY KEY (ID)" });
    }

    private static boolean indexExists(String indexName) throws SQLException {
        // The name goes into the WHERE text inside single quotes. True if SYS.SYSCONGLOMERATES
        // lists an index by that name.
        return connection.safeExecuteExistsQuery("SYS.SYSCONGLOMERATES", "CONGLOMERATENAME = '" + indexName + "'");
    }

    @Test
    public void createDatabasePropertiesOpenAConnection() throws Exception {
        assertEquals("Derby", properties.getProperty("label"));
        // The user returned is "sa", not the admin name passed in, yet a connection still opens
        // with these properties.
        assertEquals("sa", properties.getProperty("user"));
        final Connection conn = connection.takeConnection();
        try {
            // Checks the connection with a 5-second timeout.
            assertTrue(conn.isValid(5));
        } finally {
            connection.releaseConnection(conn);
        }
    }

    @Test
    public void createTableThenTableExistThenDeleteTable() throws Exception {
        createKeyTable("ITEMS");
        assertTrue(policy.tableExist(connection, "items"));
        assertTrue(indexExists("ITEMS_0"));
        try {
            // Leaving ID out must fail with SQL state 23502, a null in a NOT NULL column.
            connection.safeExecuteUpdate("INSERT INTO ITEMS (NAME) VALUES ('x')");
            fail("ID is NOT NULL");
        } catch (SQLException e) {
            assertEquals("23502", e.getSQLState());
        }

        policy.deleteTable(connection, "ITEMS");
        assertFalse(policy.tableExist(connection, "ITEMS"));
    }

    @Test
    public void dropIndex() throws Exception {
        createKeyTable("INDEXED");
        // INDEXED_0 exists because NAME is in group 0, so dropping it by that name must remove it.
        policy.dropIndex(connection, "INDEXED", "INDEXED_0");
        assertFalse(indexExists("INDEXED_0"));
    }

    @Test
    public void sequenceStartsPastTheMaximumAndResets() throws Exception {
        createKeyTable("SEQ");
        // The largest ID is 3, so the sequence gives 4, then 5, and 4 again after the reset.
        connection.safeExecuteUpdate("INSERT INTO SEQ (ID) VALUES (1), (2), (3)");
        policy.initSequenceForTable(connection, "SEQ", "ID");
        final Connection conn = connection.takeConnection();
        try {
            assertEquals(4, policy.nextvalForTable(conn, "SEQ", "ID"));
            assertEquals(5, policy.nextvalForTable(conn, "SEQ", "ID"));
            policy.resetSequenceForTable(connection, "SEQ", "ID");
            assertEquals(4, policy.nextvalForTable(conn, "SEQ", "ID"));

            // Built on first use, from an empty table.
            createKeyTable("SEQ_EMPTY");
            // No initSequenceForTable call precedes this, and with no rows the first value is 1,
            // as if the maximum were 0.
            assertEquals(1, policy.nextvalForTable(conn, "SEQ_EMPTY", "ID"));
        } finally {
            connection.releaseConnection(conn);
        }
    }

    @Test
    public void setClobWritesTheMatchingRowOnly() throws Exception {
        createKeyTable("CLOBS");
        // Rows 1 and 2 share NAME 'a', so only the second pair singles out row 2.
        connection.safeExecuteUpdate("INSERT INTO CLOBS (ID, NAME) VALUES (1, 'a'), (2, 'a'), (3, 'b')");
        final String longString = "x".repeat(100000);
        final Connection conn = connection.takeConnection();
        try {
            // Both pairs must hold, so rows 1 and 3 keep a null BODY. This shows the pairs are
            // joined with AND, not OR.
            policy.setClob(conn, "CLOBS", "BODY", new Object[][] { { "NAME", "a" }, { "ID", 2 } }, longString);
            final ResultSet rs = conn.createStatement().executeQuery("SELECT ID, BODY FROM CLOBS ORDER BY ID");
            rs.next();
            assertNull(rs.getString(2));
            rs.next();
            assertEquals(longString, rs.getString(2));
            rs.next();
            assertNull(rs.getString(2));
        } finally {
            connection.releaseConnection(conn);
        }
    }

    @Test
    public void sqlFragments() {
        // A string literal passes through as one of the concatenated terms.
        assertEquals("A.X || B.Y || 'z'", policy.buildConcatClause(new String[] { "A.X", "B.Y", "'z'" }));
        final OuterJoinCondition[] conditions = { new OuterJoinCondition("A.ID", "=", "B.A_ID"),
            new OuterJoinCondition("A.KIND", "<>", "B.KIND") };
        // Several conditions follow ON, joined with AND.
        assertEquals("A RIGHT OUTER JOIN B ON A.ID = B.A_ID AND A.KIND <> B.KIND",
                     policy.buildRightOuterJoinFromClause("A", "B", conditions));
        // Null because the FROM clause already holds every condition.
        assertNull(policy.buildRightOuterJoinWhereClause("A", "B", conditions));
        assertEquals("\"Order\"", policy.quoteColumnName("Order"));
        assertEquals("\"Group\"", policy.quoteTableName("Group"));
    }

    @Test
    public void getDatabaseType() throws Exception {
        // TINYINT maps to SMALLINT on this policy.
        assertEquals("SMALLINT", policy.getDatabaseType(new SQLType(Types.TINYINT)));
        assertEquals("CLOB", policy.getDatabaseType(new SQLType(Types.CLOB)));
        assertEquals("VARCHAR(20)", policy.getDatabaseType(new SQLType(Types.VARCHAR, 20)));
        // Maps the sampled precisions 0, 2, 4, 9, 18 and 19 to DECIMAL, SMALLINT, SMALLINT,
        // INTEGER, BIGINT and DECIMAL. Precision 0 and precision 19 both come back as DECIMAL.
        final String[] numeric = { "DECIMAL", "SMALLINT", "SMALLINT", "INTEGER", "BIGINT", "DECIMAL" };
        final int[] precisions = { 0, 2, 4, 9, 18, 19 };
        for (int i = 0; i < precisions.length; i++) {
            assertEquals(numeric[i], policy.getDatabaseType(new SQLType(Types.NUMERIC, precisions[i])));
        }
        // Each of these types needs a precision, so leaving it null must throw.
        for (int type : new int[] { Types.NUMERIC, Types.CHAR, Types.VARCHAR, Types.BLOB }) {
            try {
                policy.getDatabaseType(new SQLType(type));
                fail("no type without a precision for " + type);
            } catch (SQLException e) {
                // attendu
            }
        }
    }

    @Test
    public void getLogDirectory() {
        // For Derby, the log folder is the parent of the database path, and the attributes after
        // ';' are ignored.
        assertEquals(new File("/data"), policy.getLogDirectory("jdbc:derby:/data/shop;create=true"));
        // A Cloudscape URL is not this policy's, so the user.dir folder comes back.
        assertEquals(new File(System.getProperty("user.dir")), policy.getLogDirectory("jdbc:db2j:/data/shop"));
    }

    @Test
    public void acceptCallsVisitDerby() {
        final StringBuilder visited = new StringBuilder();
        // Each callback appends its own tag, so the exact string "Derby" shows one call, and only
        // to the Derby method.
        policy.accept(new DatabasePolicyVisitor() {
            public void visitCloudscape51() {
                visited.append("Cloudscape51");
            }

            public void visitDerby() {
                visited.append("Derby");
            }
        });
        assertEquals("Derby", visited.toString());
    }
}

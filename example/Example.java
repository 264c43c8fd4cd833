/*
 * Runs a Derby database through the policy's whole life in a new temporary folder, then creates a
 * Cloudscape database beside it. The Derby part creates the database, wraps the returned
 * properties in a DBConnection, and creates a table. It seeds the table's sequence and inserts two
 * rows with ids from nextvalForTable on one held JDBC connection. It then writes a CLOB, prints
 * the rows, and drops the index, the table and the engine. initSequenceForTable must come before
 * the nextvalForTable calls, and the held connection is released in a finally block.
 */
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

import org.brametro.jdbc.DBConnection;
import org.brametro.jdbc.DatabasePolicy;
import org.brametro.jdbc.DatabasePolicy.Column;
import org.brametro.jdbc.JDBCConnectionProperties;
import org.brametro.jdbc.SQLType;
import org.brametro.jdbc.policies.Cloudscape51Policy;
import org.brametro.jdbc.policies.DerbyPolicy;

/**
 * A caller's use of the policies, on databases in a new temporary folder.
 */
public class Example {

    /**
     * ID and NAME share index group 0, so createTable puts both in one index named PEOPLE_0, which
     * is later dropped by that name. BODY's -1 gives it no index and no NOT NULL, and its CLOB
     * type carries no precision.
     */
    private static final Column[] COLUMNS = { new Column("ID", new SQLType(Types.INTEGER), 0),
        new Column("NAME", new SQLType(Types.VARCHAR, 40), 0), new Column("BODY", new SQLType(Types.CLOB), -1) };

    public static void main(String[] args) throws Exception {
        final File dir = Files.createTempDirectory("brametro-example").toFile();

        final DatabasePolicy derby = DerbyPolicy.instance;
        // The URL's create attribute asks Derby to make the database. The properties returned
        // supply the url, user and password that DBConnection connects with, and they need not
        // match the arguments: the Derby test expects the user "sa".
        final JDBCConnectionProperties properties = derby.createDatabase("jdbc:derby:" + dir + "/derby;create=true",
                                                                         "admin", "secret");
        System.out.println("createDatabase: " + properties);
        // Fails here with an SQLException if the policy's driver class cannot be loaded.
        final DBConnection connection = new DBConnection(derby, properties);
        derby.createTable(connection, "PEOPLE", COLUMNS, new String[] { "PRIMARY KEY (ID)" });
        System.out.println("createTable PEOPLE, tableExist: " + derby.tableExist(connection, "PEOPLE"));

        derby.initSequenceForTable(connection, "PEOPLE", "ID");
        // This one connection serves the inserts, setClob and the query, because nextvalForTable
        // and setClob take a raw Connection rather than a DBConnection.
        final Connection conn = connection.takeConnection();
        try {
            final PreparedStatement insert = conn.prepareStatement("INSERT INTO PEOPLE (ID, NAME) VALUES (?, ?)");
            for (String name : new String[] { "Ada", "Alan" }) {
                final int id = derby.nextvalForTable(conn, "PEOPLE", "ID");
                System.out.println("nextvalForTable: " + id + " for " + name);
                insert.setInt(1, id);
                insert.setString(2, name);
                insert.executeUpdate();
            }
            insert.close();

            // Only rows whose NAME equals the given value get the BODY, so the other row prints
            // null for its third column.
            derby.setClob(conn, "PEOPLE", "BODY", new Object[][] { { "NAME", "Alan" } }, "On computable numbers");
            System.out.println("setClob on Alan");
            final ResultSet rs = conn.createStatement().executeQuery("SELECT ID, NAME, BODY FROM PEOPLE ORDER BY ID");
            while (rs.next()) {
                System.out.println("row: " + rs.getInt(1) + ", " + rs.getString(2) + ", " + rs.getString(3));
            }
            rs.close();
        } finally {
            connection.releaseConnection(conn);
        }

        derby.dropIndex(connection, "PEOPLE", "PEOPLE_0");
        System.out.println("dropIndex PEOPLE_0");
        derby.deleteTable(connection, "PEOPLE");
        System.out.println("deleteTable PEOPLE, tableExist: " + derby.tableExist(connection, "PEOPLE"));
        // After shutdown, the Derby connection cannot open new connections (DerbyShutdownTest
        // expects takeConnection to throw), so nothing after this line uses it.
        derby.shutdown(connection);
        System.out.println("shutdown");

        final DatabasePolicy cloudscape = Cloudscape51Policy.instance;
        // No create attribute here, and the same URL is passed to databaseExists after
        // createDatabase.
        final String url = "jdbc:db2j:" + dir + "/cloudscape";
        final JDBCConnectionProperties cloudscapeProperties = cloudscape.createDatabase(url, "admin", "secret");
        System.out.println("Cloudscape createDatabase: " + cloudscapeProperties);
        System.out.println("Cloudscape databaseExists: " + cloudscape.databaseExists(url));
        final DBConnection cloudscapeConnection = new DBConnection(cloudscape, cloudscapeProperties);
        // Only ID and NAME are passed; the CLOB column is left out of the Cloudscape table.
        cloudscape.createTable(cloudscapeConnection, "PEOPLE", new Column[] { COLUMNS[0], COLUMNS[1] },
                               new String[] { "PRIMARY KEY (ID)" });
        System.out.println("Cloudscape createTable PEOPLE, tableExist: "
                           + cloudscape.tableExist(cloudscapeConnection, "PEOPLE"));
    }
}

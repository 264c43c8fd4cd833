/*
 * Creates a Derby database in a per-test folder and opens and closes one connection to show it
 * works. It then shuts the engine down through the policy. Afterwards takeConnection must throw,
 * so the same DBConnection cannot reconnect once shutdown has run.
 */
package org.brametro.jdbc.policies;

import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.brametro.jdbc.DBConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * In a JVM of its own: the embedded driver stays unregistered after a full Derby shutdown.
 */
public class DerbyShutdownTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void shutdownReturnsNormally() throws Exception {
        final String url = "jdbc:derby:" + folder.getRoot() + "/db;create=true";
        final DBConnection connection = new DBConnection(DerbyPolicy.instance,
                                                         DerbyPolicy.instance.createDatabase(url, "admin", "secret"));
        // Proves a connection opens before shutdown, so the later failure comes from the shutdown
        // and not from setup.
        connection.releaseConnection(connection.takeConnection());
        DerbyPolicy.instance.shutdown(connection);
        try {
            connection.takeConnection();
            fail("the engine is down");
        } catch (SQLException e) {
            // attendu
        }
    }
}

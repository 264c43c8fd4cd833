package org.brametro.jdbc.policies;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.brametro.jdbc.DBConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * In a JVM of its own, as the engine is shut down for the whole JVM.
 */
public class Cloudscape51ShutdownTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void shutdownReturnsNormally() throws Exception {
        final String url = "jdbc:db2j:" + folder.getRoot() + "/db";
        final DBConnection connection = new DBConnection(Cloudscape51Policy.instance,
                                                         Cloudscape51Policy.instance.createDatabase(url, "a", "b"));
        assertTrue(new File(folder.getRoot(), "db/db.lck").exists());
        Cloudscape51Policy.instance.shutdown(connection);
        // The engine leaves the lock file of a booted database until it shuts it down.
        assertFalse(new File(folder.getRoot(), "db/db.lck").exists());
    }
}

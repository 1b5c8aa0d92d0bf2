/*
 * Wraps one HiveStubServer for tests. The constructor starts it with name=value options, props and
 * connect aim HiveDatabaseConnection at its port, and close stops it.
 */
package BrinoTra;

import hivestub.HiveStubServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Starts the stand-in server in-process on a free port, and builds connections to it.
 */
class StubFixture implements AutoCloseable {
    final HiveStubServer server;

    StubFixture(String... options) throws Exception {
        server = new HiveStubServer(options);
        server.start();
    }

    ConnectionProperties props(String... pairs) {
        ConnectionProperties p = new ConnectionProperties();
        p.set("server", "localhost");
        p.set("port", String.valueOf(server.getPort()));
        // Arguments are read as name, value pairs set after server and port; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            p.set(pairs[i], pairs[i + 1]);
        }
        return p;
    }

    HiveDatabaseConnection connect(String... pairs) throws Exception {
        HiveDatabaseConnection c = new HiveDatabaseConnection(props(pairs));
        c.connect();
        return c;
    }

    // Runs SQL on the stand-in's H2 database directly.
    void h2(String... sql) throws Exception {
        // Each call opens its own JDBC connection, and the in-memory database outlives it because
        // its URL sets DB_CLOSE_DELAY=-1.
        try (Connection c = DriverManager.getConnection(server.getJdbcUrl()); Statement st = c.createStatement()) {
            for (String s : sql) {
                st.execute(s);
            }
        }
    }

    static String first(DataResultSet rs) throws Exception {
        try {
            // Returns the first column of the first row as VARCHAR, or null when there are no
            // rows; the result set is closed either way.
            return rs.next() ? (String) rs.getValue(0, 12) : null;
        } finally {
            rs.close();
        }
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}

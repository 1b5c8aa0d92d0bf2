/*
 * Exercises HiveDatabaseConnection against an in-process HiveStubServer: connecting, protocol
 * choice, settings and database, paging, ping, authentication mismatches and recovery from a lost
 * session. Each test opens its own StubFixture in try-with-resources so the server closes at the
 * end. The server's session count shows which calls open or close sessions.
 */
package BrinoTra;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SessionTest {

    @Test
    void connectDetectsProtocolAppliesSettingsAndDatabase() throws Exception {
        try (StubFixture stub = new StubFixture("dbmsVersion=3.1.3")) {
            // The schema is made straight in H2 before connecting because the Database setting
            // points the new session at it, as CURRENT_SCHEMA confirms below.
            stub.h2("CREATE SCHEMA sales");
            HiveDatabaseConnection c = stub.connect("ServerConfigurations", "a.b=1,c.d=2", "Database", "sales");
            // With the server reporting 3.1.3 the connection settles on protocolVersion 6; compare
            // 1 when ProtocolVersion is given explicitly in the next test.
            assertEquals(6, c.connection.protocolVersion);
            assertEquals(1, stub.server.sessionCount());
            // The server answers SET key with key=value from the session's configuration map, or
            // key=<undefined>, so this proves both comma-separated pairs reached the session.
            assertEquals("a.b=1", StubFixture.first(c.executeQuery(c.connection, c.connectionConfig, "set a.b")));
            assertEquals("c.d=2", StubFixture.first(c.executeQuery(c.connection, c.connectionConfig, "set c.d")));
            DataResultSet rs = c.executeQuery(c.connection, c.connectionConfig, "SELECT CURRENT_SCHEMA, 7");
            // The server sends columnar row sets from protocol V6 on and row-based ones below it,
            // so the result set class reveals the negotiated protocol.
            assertInstanceOf(ColumnarResultSet.class, rs);
            assertTrue(rs.next());
            // The second argument of getValue is a java.sql.Types code: 12 VARCHAR, 4 INTEGER, -5
            // BIGINT.
            assertEquals("sales", rs.getValue(0, 12));
            assertEquals(7, rs.getValue(1, 4));
            rs.close();
            c.disconnect();
            assertEquals(0, stub.server.sessionCount());
        }
    }

    @Test
    void explicitProtocolVersionKeepsRowsAndPagesThroughResults() throws Exception {
        try (StubFixture stub = new StubFixture()) {
            HiveDatabaseConnection c = stub.connect("ProtocolVersion", "2", "PageSize", "1000");
            assertEquals(1, c.connection.protocolVersion);
            // The bare NULL column has no SQL type the server maps, so it travels as a string
            // column whose values are all null.
            DataResultSet rs = c.executeQuery(c.connection, c.connectionConfig, "SELECT *, NULL FROM SYSTEM_RANGE(1, 2500)");
            assertInstanceOf(RowResultSet.class, rs);
            long sum = 0;
            int n = 0;
            // 2500 rows with PageSize 1000 take several fetches, since the server sets hasMoreRows
            // until its cursor reaches the end.
            while (rs.next()) {
                sum += (Long) rs.getValue(0, -5);
                assertNull(rs.getValue(1, 12));
                n++;
            }
            rs.close();
            assertEquals(2500, n);
            // The sum of 1..2500 is 3126250, so no row is lost or repeated across page boundaries.
            assertEquals(2500L * 2501 / 2, sum);
        }
    }

    @Test
    void pingWithAndWithoutConnection() throws Exception {
        try (StubFixture stub = new StubFixture("user=u1", "password=p1")) {
            HiveDatabaseConnection c = new HiveDatabaseConnection(stub.props("user", "u1", "password", "p1"));
            c.ping();
            assertEquals(0, stub.server.sessionCount());
            c.connect();
            c.ping();
            assertEquals(1, stub.server.sessionCount());
            c.disconnect();
            assertEquals(0, stub.server.sessionCount());
            HiveDatabaseConnection wrong = new HiveDatabaseConnection(stub.props("user", "u1", "password", "bad"));
            assertThrows(ProviderException.class, wrong::ping);
            Exception e = assertThrows(ProviderException.class, new HiveDatabaseConnection(stub.props("user", "u1"))::ping);
            assertTrue(e.getMessage().contains("The User/Password is required"), e.getMessage());
        }
    }

    @Test
    void mismatchedAuthenticationFails() throws Exception {
        String handshake = "Protocol handshake failed, make sure the AuthScheme and TransportMode have been configured.";
        // The fixture named sasl expects SASL PLAIN and the one named plain expects NOSASL, so
        // connecting to either with the other scheme fails the handshake.
        try (StubFixture sasl = new StubFixture(); StubFixture plain = new StubFixture("auth=NOSASL")) {
            Exception e = assertThrows(ProviderException.class, () -> sasl.connect("AuthScheme", "NOSASL", "Timeout", "2"));
            assertEquals(handshake, e.getMessage());
            e = assertThrows(ProviderException.class, () -> plain.connect("Timeout", "2"));
            assertEquals(handshake, e.getMessage());
            e = assertThrows(ProviderException.class, () -> sasl.connect("user", "", "password", "p"));
            assertTrue(e.getMessage().contains("The User/Password is required"));
            e = assertThrows(ProviderException.class, () -> sasl.connect("AuthScheme", "DIGEST"));
            assertEquals("The transport could not be created.", e.getMessage());
            HiveDatabaseConnection c = plain.connect("AuthScheme", "NOSASL");
            c.ping();
            c.disconnect();
        }
    }

    @Test
    void forgottenSessionIsReopened() throws Exception {
        try (StubFixture stub = new StubFixture()) {
            HiveDatabaseConnection c = stub.connect();
            stub.server.forgetSessions();
            Exception e = assertThrows(Exception.class, c::ping);
            assertTrue(e.getMessage().contains("Invalid SessionHandle"));
            // handleSessionError recognises the Invalid SessionHandle message and returns true,
            // after which ping works again.
            assertTrue(c.handleSessionError(e));
            c.ping();
            assertFalse(c.handleSessionError(new ProviderException("x", "other failure")));
        }
    }
}

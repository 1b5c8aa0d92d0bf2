/*
 * Runs SQL through HiveDatabaseConnection's statement path against one HiveStubServer shared by
 * every test. It covers native queries, passthrough, parsed selects, inserts, deletes, async
 * timeout and server errors. The schema, rows and a SLEEP function mapped to Thread.sleep are made
 * directly in H2 once. Tests see each other's changes, so expected results are chosen to hold
 * whatever order the tests run in.
 */
package BrinoTra;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class StatementTest {
    static StubFixture stub;
    static HiveDatabaseConnection conn;

    @BeforeAll
    static void start() throws Exception {
        stub = new StubFixture();
        stub.h2("CREATE SCHEMA shop",
                "CREATE TABLE shop.items (id INT PRIMARY KEY, name VARCHAR(20), kind VARCHAR(10))",
                "CREATE TABLE shop.sales (item_id INT, qty INT)",
                "INSERT INTO shop.items VALUES (1, 'apple', 'fruit'), (2, 'pear', 'fruit'), (3, 'leek', 'veg')",
                "INSERT INTO shop.sales VALUES (1, 5), (1, 7), (2, 1), (3, 4), (3, 4)",
                "CREATE ALIAS SLEEP FOR 'java.lang.Thread.sleep'");
        conn = stub.connect();
    }

    @AfterAll
    static void stop() throws Exception {
        stub.close();
    }

    static QueryParameters params(Object... values) {
        QueryParameters p = new QueryParameters();
        for (Object v : values) {
            p.add(new QueryParameter(v instanceof Number ? ValueType.NUMBER : ValueType.STRING, v));
        }
        return p;
    }

    static List<String> rows(HiveDatabaseConnection c, String sql, Object... values) throws Exception {
        QueryParameters p = params(values);
        DataResultSet rs = c.executeStatement(c.createStatement(new StatementRequest(SqlStatement.parse(sql), p, null, null)), p, 0);
        List<String> out = new ArrayList<String>();
        while (rs.next()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < rs.getColumnCount(); i++) {
                // Every column is read as VARCHAR and joined with |; StringBuilder writes a null
                // value as the text null, as in 10|fig|null.
                sb.append(i > 0 ? "|" : "").append(rs.getValue(i, 12));
            }
            out.add(sb.toString());
        }
        rs.close();
        return out;
    }

    @Test
    void nativeQueryRunsAsTextAndOtherShapesAreRefused() throws Exception {
        QueryStatement st = conn.createStatement(new StatementRequest(
                SqlStatement.parse("SELECT * FROM NativeQuery('SELECT name FROM shop.items WHERE id = ?')"), null, null, null));
        assertTrue(st.isNativeQuery());
        assertEquals(List.of("pear"), rows(conn, "SELECT * FROM NativeQuery('SELECT name FROM shop.items WHERE id = ?')", 2));
        // NativeQuery also takes unquoted SQL; id < 4 keeps the count at 3 despite the rows with
        // ids 11 and 12 another test inserts.
        assertEquals(List.of("3"), rows(conn, "SELECT * FROM NativeQuery(SELECT COUNT(*) FROM shop.items WHERE id < 4)"));
        Exception e = assertThrows(ProviderException.class, () -> rows(conn, "SELECT name FROM NativeQuery('SELECT 1')"));
        assertEquals("The query cannot be executed. When NativeQuery is used, only SELECT * FROM NativeQuery() is allowed.", e.getMessage());
    }

    @Test
    void passthroughAndUnparsedTextRunAsGiven() throws Exception {
        HiveDatabaseConnection pass = stub.connect("QueryPassthrough", "true");
        // The apostrophe checks quoting; the server turns a backslash-escaped quote inside a
        // string into H2's doubled quote.
        assertEquals(List.of("leek|it's"), rows(pass, "SELECT name, ? FROM shop.items WHERE id = ?", "it's", 3));
        rows(conn, "CREATE TABLE shop.notes (txt VARCHAR(30))");
        rows(conn, "INSERT INTO shop.notes SELECT name FROM shop.items WHERE id = ?", 1);
        assertEquals(List.of("apple"), rows(conn, "SELECT txt FROM shop.notes"));
        // The server answers SHOW TABLES IN itself, with isTemporary always false.
        assertTrue(rows(conn, "SHOW TABLES IN shop").contains("shop|notes|false"));
    }

    @Test
    void parsedSelectWithJoinFilterGroupOrderAndLimit() throws Exception {
        String sql = "SELECT i.kind, SUM(s.qty) AS total FROM shop.items i JOIN shop.sales s ON s.item_id = i.id"
                + " WHERE s.qty > ? GROUP BY i.kind ORDER BY total DESC LIMIT 1";
        // With qty > 1 the sale (2, 1) drops out: fruit totals 5 + 7 = 12 and veg 4 + 4 = 8, so
        // LIMIT 1 keeps fruit.
        assertEquals(List.of("fruit|12"), rows(conn, sql, 1));
        String distinct = "SELECT kind, count_distinct(s.qty) AS n FROM shop.items JOIN shop.sales s ON s.item_id = id GROUP BY kind ORDER BY kind";
        // Distinct quantities: fruit has 5, 7 and 1, veg only 4. Items added by other tests have
        // no sales, so the inner join leaves them out.
        assertEquals(List.of("fruit|3", "veg|1"), rows(conn, distinct));
        DataResultSet rs = conn.executeStatement(conn.createStatement(new StatementRequest(SqlStatement.parse(distinct), null, null, null)), null, 0);
        // The alias survives because the server takes column labels, not names, from H2.
        assertEquals("n", rs.getColumns()[1].getColumnName());
        rs.close();
    }

    @Test
    void insertPutsValuesInTableOrderAndDeleteApplesParameters() throws Exception {
        // The column list is out of table order and differently cased; kind is left null.
        rows(conn, "INSERT INTO shop.items (Name, id) VALUES (?, ?)", "fig", 10);
        rows(conn, "INSERT INTO shop.items VALUES (?, ?, ?)", 11, "kale", "veg");
        rows(conn, "INSERT INTO shop.items VALUES (?, ?, 'veg')", 12, "okra");
        assertEquals(List.of("10|fig|null", "11|kale|veg", "12|okra|veg"), rows(conn, "SELECT id, name, kind FROM shop.items WHERE id >= 10 ORDER BY id"));
        // Only id 10 has a null kind, so only fig is removed.
        rows(conn, "DELETE FROM shop.items WHERE id >= ? AND kind IS NULL", 10);
        assertEquals(List.of("11", "12"), rows(conn, "SELECT id FROM shop.items WHERE id >= 10 ORDER BY id"));
    }

    @Test
    void asyncTimeoutAndServerErrorsSurface() throws Exception {
        HiveDatabaseConnection slow = stub.connect("AsyncQueryTimeout", "1");
        int open = stub.server.operationCount();
        // SLEEP(2500) holds the H2 query for 2.5 seconds, past the AsyncQueryTimeout of 1.
        Exception e = assertThrows(ProviderException.class, () -> rows(slow, "SELECT SLEEP(2500) FROM shop.items WHERE id = 1"));
        assertEquals("Performing operation timeout", e.getMessage());
        // An unchanged operation count shows the timed-out operation was closed on the server.
        assertEquals(open, stub.server.operationCount());
        e = assertThrows(ProviderException.class, () -> rows(conn, "SELECT nope FROM shop.items"));
        assertTrue(e.getMessage().contains("nope"), e.getMessage());
    }
}

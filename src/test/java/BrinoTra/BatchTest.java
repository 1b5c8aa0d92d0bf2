/*
 * Checks batch execution on HiveDatabaseConnection. Statements are parsed and queued through
 * addBatch or addBatchWithParams, and executeBatch must return one count per queued statement.
 * Those counts are then compared with the table contents read back through StatementTest.rows. The
 * stub and its table are shared by all tests, so each test works in its own id range and items
 * reads only that half-open range.
 */
package BrinoTra;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class BatchTest {
    static StubFixture stub;
    /**
     * kind is left out of the column list, which is why rows read back with null as their third
     * field.
     */
    static final String INSERT = "INSERT INTO shop.items (id, name) VALUES (?, ?)";

    @BeforeAll
    static void start() throws Exception {
        stub = new StubFixture();
        stub.h2("CREATE SCHEMA shop", "CREATE TABLE shop.items (id INT PRIMARY KEY, name VARCHAR(20), kind VARCHAR(10))");
    }

    @AfterAll
    static void stop() throws Exception {
        stub.close();
    }

    static void add(HiveDatabaseConnection c, String sql, Object... values) throws Exception {
        SqlStatement st = SqlStatement.parse(sql);
        c.addBatchWithParams(c.createStatement(new StatementRequest(st, null, null, null)), st, StatementTest.params(values));
    }

    static List<String> items(HiveDatabaseConnection c, int from, int to) throws Exception {
        return StatementTest.rows(c, "SELECT id, name, kind FROM shop.items WHERE id >= ? AND id < ? ORDER BY id", from, to);
    }

    @Test
    void insertRowsGoAsOneValuesStatement() throws Exception {
        HiveDatabaseConnection c = stub.connect();
        add(c, INSERT, 1, "apple");
        // An apostrophe in a bound value must come back unchanged.
        add(c, INSERT, 2, "it's");
        assertEquals(2, c.getBatchSize());
        SqlStatement literal = SqlStatement.parse("INSERT INTO shop.items VALUES (3, 'lit', 'k')");
        // A literal INSERT with no column list and no parameters shares the batch with the bound
        // ones.
        c.addBatch(c.createStatement(new StatementRequest(literal, null, null, null)), literal);
        assertArrayEquals(new int[]{1, 1, 1}, c.executeBatch());
        assertEquals(List.of("1|apple|null", "2|it's|null", "3|lit|k"), items(c, 1, 10));
    }

    @Test
    void stackSyntaxAcrossSeveralChunks() throws Exception {
        HiveDatabaseConnection c = stub.connect("UseInsertSelectSyntax", "true", "MaxSQLLength", "20");
        for (int i = 0; i < 5; i++) {
            add(c, INSERT, 100 + i, "n" + i);
        }
        assertArrayEquals(new int[]{1, 1, 1, 1, 1}, c.executeBatch());
        assertEquals(5, items(c, 100, 200).size());
        HiveDatabaseConnection values = stub.connect("MaxSQLLength", "20");
        int[] ids = {200, 201, 100, 203, 204};
        for (int i = 0; i < ids.length; i++) {
            add(values, INSERT, ids[i], "v" + i);
        }
        // Id 100 already exists, so the third row fails. The fourth row, 203, is also reported 0
        // and is not stored, while 200, 201 and 204 go in.
        assertArrayEquals(new int[]{1, 1, 0, 0, 1}, values.executeBatch());
        // Read through the first connection, so the rows are visible outside the session that
        // wrote them.
        assertEquals(List.of("200|v0|null", "201|v1|null", "204|v4|null"), items(c, 200, 300));
    }

    @Test
    void deleteRowsGoAsOneWhereOfOrs() throws Exception {
        stub.h2("INSERT INTO shop.items VALUES (300, 'a', 'x'), (301, 'b', 'x'), (302, 'c', 'y')");
        HiveDatabaseConnection c = stub.connect("UseDatabricksUploadApi", "true");
        add(c, "DELETE FROM shop.items WHERE id = ? AND kind = ?", 300, "x");
        add(c, "DELETE FROM shop.items WHERE id = ? AND kind = ?", 302, "y");
        assertArrayEquals(new int[]{1, 1}, c.executeBatch());
        // Only the row matching neither id-and-kind pair is left.
        assertEquals(List.of("301|b|x"), items(c, 300, 400));
        HiveDatabaseConnection stack = stub.connect("UseInsertSelectSyntax", "true");
        add(stack, "DELETE FROM shop.items WHERE id = ?", 301);
        assertArrayEquals(new int[]{1}, stack.executeBatch());
        assertEquals(List.of(), items(c, 300, 400));
    }

    @Test
    void eachStatementReportsItsOwnRows() throws Exception {
        HiveDatabaseConnection c = stub.connect("UseInsertSelectSyntax", "true");
        add(c, INSERT, 400, "a");
        add(c, INSERT, 401, "b");
        add(c, "INSERT INTO shop.missing (id) VALUES (?)", 1);
        add(c, INSERT, 402, "c");
        int[] results = c.executeBatch();
        assertEquals("[1, 1, 0, 1]", Arrays.toString(results));
        assertEquals(1, c.getBatchResult(1));
        // Indexes are zero-based: the third statement, on the missing table, is index 2 with
        // result 0 and an error, while index 3 has no error.
        assertEquals(0, c.getBatchResult(2));
        assertNull(c.getBatchError(3));
        assertNotNull(c.getBatchError(2));
        assertEquals(3, items(c, 400, 500).size());
    }

    @Test
    void otherStatementsEmptyAndClearedBatches() throws Exception {
        HiveDatabaseConnection c = stub.connect();
        Exception e = assertThrows(ProviderException.class, () -> add(c, "SELECT id FROM shop.items"));
        assertEquals("Only the INSERT and DELETE operation supported.", e.getMessage());
        // The rejected SELECT was never queued, and an empty batch yields a one-element array
        // holding 0 rather than an empty array.
        assertArrayEquals(new int[]{0}, c.executeBatch());
        add(c, INSERT, 500, "x");
        c.clearBatch();
        assertEquals(0, c.getBatchSize());
        assertArrayEquals(new int[]{0}, c.executeBatch());
        // clearBatch dropped row 500, so it never reached the table.
        assertEquals(List.of(), items(c, 500, 600));
    }
}

/*
 * Tests the metadata calls of HiveDatabaseConnection (catalogs, schemas, tables, columns and
 * privileges) against one stub reporting server version 3.1.3. Setup builds a shop schema with two
 * tables joined by a foreign key, a view over one of them, and a SELECT grant. Tests then repeat
 * calls with options such as UseShowTablesQuery or UseDescTableQuery to check the other query
 * paths.
 */
package BrinoTra;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Types;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class MetadataTest {
    static StubFixture stub;

    @BeforeAll
    static void start() throws Exception {
        stub = new StubFixture("dbmsVersion=3.1.3");
        // customers combines a key, a VARCHAR with a comment, a DECIMAL(10,2) and an INT ARRAY,
        // covering lengths, remarks, precision and an array type; orders adds an auto-increment
        // key and the foreign key.
        stub.h2("CREATE SCHEMA shop",
                "CREATE TABLE shop.customers (id INT PRIMARY KEY, name VARCHAR(20) COMMENT 'full name', amount DECIMAL(10,2), tags INT ARRAY)",
                "CREATE TABLE shop.orders (id BIGINT AUTO_INCREMENT PRIMARY KEY, customer_id INT NOT NULL,"
                        + " CONSTRAINT fk_customer FOREIGN KEY (customer_id) REFERENCES shop.customers(id))",
                "CREATE VIEW shop.v_customers AS SELECT id, name FROM shop.customers",
                "CREATE USER bob PASSWORD 'x'", "GRANT SELECT ON shop.customers TO bob");
    }

    @AfterAll
    static void stop() throws Exception {
        stub.close();
    }

    static String names(TableInfo[] tables) {
        StringBuilder sb = new StringBuilder();
        for (TableInfo t : tables) {
            sb.append(t.getTableName()).append(':').append(t.getTableType()).append(' ');
        }
        // Trimmed so that an empty array gives an empty string.
        return sb.toString().trim();
    }

    static ColumnInfo column(ColumnInfo[] cols, String name) {
        // A missing column fails the test through orElseThrow.
        return Arrays.stream(cols).filter(c -> c.getColumnName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void catalogsSchemasAndTheOtherLists() throws Exception {
        HiveDatabaseConnection c = stub.connect();
        assertEquals("Databricks", c.getCatalogs()[0].getName());
        assertTrue(Arrays.stream(c.getSchemas(null)).anyMatch(s -> s.getSchemaName().equals("shop")));
        // getProcedures returns null rather than an empty array, while the index, super table and
        // super type calls return empty arrays.
        assertNull(c.getProcedures(null, null, null));
        assertEquals(0, c.getIndexInfo(null, "shop", "customers", 0).length);
        assertEquals(0, c.getSuperTables(null, null, null).length);
        assertEquals(0, c.getSuperTypes(null, null, null).length);
        HiveDatabaseConnection show = stub.connect("UseShowDatabasesQuery", "true");
        assertTrue(Arrays.stream(show.getSchemas(null)).anyMatch(s -> s.getSchemaName().equals("shop")));
        // With Database set, only that schema is returned.
        SchemaInfo[] configured = stub.connect("Database", "shop").getSchemas(null);
        assertEquals(1, configured.length);
        assertEquals("shop", configured[0].getSchemaName());
    }

    @Test
    void tablesFollowTheTypesFilter() throws Exception {
        HiveDatabaseConnection c = stub.connect();
        assertEquals("customers:TABLE orders:TABLE v_customers:VIEW", names(c.getTables(null, "shop", null, null)));
        assertEquals("v_customers:VIEW", names(c.getTables(null, "shop", null, new String[]{"VIEW"})));
        // A type filter that matches nothing gives an empty list.
        assertEquals("", names(c.getTables(null, "shop", null, new String[]{"SYNONYM"})));
        HiveDatabaseConnection show = stub.connect("UseShowTablesQuery", "true");
        // The SHOW TABLES path lists the view twice, once as TABLE and once as VIEW.
        assertEquals("customers:TABLE orders:TABLE v_customers:TABLE v_customers:VIEW", names(show.getTables(null, "shop", null, null)));
        // The name pattern ORDERS matches the lower-case table, so matching ignores case on this
        // path.
        assertEquals("orders:TABLE", names(show.getTables(null, "shop", "ORDERS", new String[]{"TABLE"})));
    }

    @Test
    void columnsCarrySizesKeysAndRemarks() throws Exception {
        HiveDatabaseConnection c = stub.connect("SupportNativeDataType", "true");
        ColumnInfo[] cols = c.getColumns(null, "shop", "customers", null);
        assertEquals(4, cols.length);
        ColumnInfo id = column(cols, "id");
        assertTrue(id.isKey());
        assertFalse(id.isNullable());
        // Ordinals are zero-based, so the first column is 0.
        assertEquals(0, id.getOrdinal());
        ColumnInfo name = column(cols, "name");
        assertEquals(Types.VARCHAR, name.getSqlType());
        assertEquals(20, name.getLength());
        assertEquals("full name", name.getRemarks());
        assertTrue(name.isNullable());
        assertNotNull(name.getProperties().get("displayDataType"));
        ColumnInfo amount = column(cols, "amount");
        assertEquals(Types.DECIMAL, amount.getSqlType());
        assertEquals(10, amount.getPrecision());
        assertEquals(2, amount.getScale());
        // The array column is reported as VARCHAR.
        assertEquals(Types.VARCHAR, column(cols, "tags").getSqlType());
        ColumnInfo[] orders = c.getColumns(null, "shop", "orders", null);
        assertTrue(column(orders, "id").isAutoIncrement());
        // Foreign keys read as [constraint]=[catalog].[schema].[table].[column].
        assertEquals("[fk_customer]=[Databricks].[shop].[customers].[id]", column(orders, "customer_id").getForeignKey());
    }

    @Test
    void keysAreLeftOutBelowVersion210() throws Exception {
        try (StubFixture old = new StubFixture("dbmsVersion=2.0.1")) {
            old.h2("CREATE TABLE k (id INT PRIMARY KEY)");
            // A server reporting version 2.0.1 yields no key flags.
            ColumnInfo[] cols = old.connect().getColumns(null, "public", "k", null);
            assertFalse(cols[0].isKey());
            // EnablePrimaryKeys false turns key flags off on the 3.1.3 stub as well.
            cols = stub.connect("EnablePrimaryKeys", "false").getColumns(null, "shop", "customers", null);
            assertFalse(column(cols, "id").isKey());
        }
    }

    @Test
    void describeResolvesHiveTypesAndKeepsUnknownOnesAsText() throws Exception {
        HiveDatabaseConnection c = stub.connect("UseDescTableQuery", "true");
        ColumnInfo[] cols = c.getColumns(null, "shop", "customers", null);
        assertEquals(4, cols.length);
        assertEquals(Types.INTEGER, column(cols, "id").getSqlType());
        assertEquals(20, column(cols, "name").getLength());
        assertEquals("full name", column(cols, "name").getRemarks());
        assertEquals(10, column(cols, "amount").getPrecision());
        assertEquals(2, column(cols, "amount").getScale());
        ColumnInfo tags = column(cols, "tags");
        assertEquals(Types.VARCHAR, tags.getSqlType());
        // The type text array<int> is kept as displayDataType, while the SQL type falls back to
        // VARCHAR.
        assertEquals("array<int>", tags.getProperties().get("displayDataType"));
        // An unknown table gives an empty array rather than an error.
        assertEquals(0, c.getColumns(null, "shop", "missing", null).length);
        // Through this connection no privileges come back, although setup granted SELECT on the
        // table.
        assertEquals(0, c.getTablePrivileges(null, "shop", "customers").length);
    }

    @Test
    void privilegesComeFromShowGrants() throws Exception {
        HiveDatabaseConnection c = stub.connect();
        // The INSERT grant stays on the shared stub, so it counts alongside the SELECT grant from
        // setup.
        StatementTest.rows(c, "GRANT INSERT ON shop.customers TO bob");
        PrivilegeInfo[] p = c.getTablePrivileges(null, "shop", "customers");
        assertEquals(2, p.length);
        // The grantee comes back upper-cased, and INSERT is listed before SELECT.
        assertEquals("BOB", p[0].getGrantee());
        assertEquals("INSERT", p[0].getPrivilege());
        assertEquals("SELECT", p[1].getPrivilege());
    }
}

/*
 * The short host program: it builds ConnectionProperties from key=value arguments, creates
 * HiveDatabaseConnection, connects, does the one action named on its command line, prints the
 * result and disconnects.
 *
 *   ExampleHost server=localhost port=10000 ping
 *   ExampleHost ... schemas | tables [schema] | columns <schema> <table> | privileges <schema> <table>
 *   ExampleHost ... sql <statement> [parameter...]
 *   ExampleHost ... batch <statement> <row>...      (each row a comma list of parameter values)
 */
package example;

import BrinoTra.*;

import java.util.ArrayList;
import java.util.List;

public class ExampleHost {
    public static void main(String[] args) throws Exception {
        ConnectionProperties props = new ConnectionProperties();
        List<String> action = new ArrayList<String>();
        // Arguments containing '=' set properties only until the first other word appears; after
        // that every argument is action text, '=' or not. For example, "server=h port=1 sql a=b"
        // gives properties server and port and the action [sql, a=b].
        for (String a : args) {
            int eq = a.indexOf('=');
            // eq > 0 needs a name before the '=', so a word such as "=x" starts the action instead
            // of setting a property with an empty name.
            if (action.isEmpty() && eq > 0) {
                props.set(a.substring(0, eq), a.substring(eq + 1));
            } else {
                action.add(a);
            }
        }
        // Verbosity is parsed with 0 as the fallback. The logger goes on the properties before the
        // connection is built from them.
        props.setLogger(new ProviderLogger(System.err, Util.parseInt(props.get("Verbosity"), 0)));
        HiveDatabaseConnection conn = new HiveDatabaseConnection(props);
        // connect is outside the try, so a failed connect throws straight out and disconnect is
        // never called on a connection that did not open.
        conn.connect();
        // The finally block disconnects even when the action throws, so the session is closed
        // before the exception leaves main.
        try {
            run(conn, props, action);
        } finally {
            conn.disconnect();
        }
    }

    private static void run(HiveDatabaseConnection conn, ConnectionProperties props, List<String> a) throws Exception {
        // A missing second or third word becomes null, and null is passed through to the metadata
        // calls as it is.
        String arg1 = a.size() > 1 ? a.get(1) : null;
        String arg2 = a.size() > 2 ? a.get(2) : null;
        // An empty action turns into "", which matches no case and prints the list of actions.
        switch (a.isEmpty() ? "" : a.get(0)) {
            case "ping":
                conn.ping();
                System.out.println("ok");
                break;
            case "schemas":
                for (SchemaInfo s : conn.getSchemas(null)) {
                    System.out.println(s.getSchemaName());
                }
                break;
            case "tables":
                for (TableInfo t : conn.getTables(null, arg1, null, null)) {
                    System.out.println(t.getSchemaName() + "." + t.getTableName() + "\t" + t.getTableType());
                }
                break;
            case "columns":
                // Each line is tab-separated: name, SQL type code, length, NULL or NOT NULL, with
                // a trailing KEY for key columns.
                for (ColumnInfo c : conn.getColumns(null, arg1, arg2, null)) {
                    System.out.println(c.getColumnName() + "\t" + c.getSqlType() + "\t" + c.getLength() + "\t"
                            + (c.isNullable() ? "NULL" : "NOT NULL") + (c.isKey() ? "\tKEY" : ""));
                }
                break;
            case "privileges":
                for (PrivilegeInfo p : conn.getTablePrivileges(null, arg1, arg2)) {
                    System.out.println(p.getGrantee() + "\t" + p.getPrivilege());
                }
                break;
            case "sql":
                // Every word after the statement text becomes a parameter, in order, typed by
                // parameters().
                QueryParameters params = parameters(a.subList(2, a.size()).toArray(new String[0]));
                // The same parameter list goes into the statement request and to executeStatement.
                QueryStatement st = conn.createStatement(new StatementRequest(SqlStatement.parse(arg1), params, null, null));
                DataResultSet rs = conn.executeStatement(st, params, 0);
                StringBuilder header = new StringBuilder();
                for (ColumnInfo c : rs.getColumns()) {
                    header.append(header.length() > 0 ? "\t" : "").append(c.getColumnName());
                }
                System.out.println(header);
                while (rs.next()) {
                    StringBuilder line = new StringBuilder();
                    for (int i = 0; i < rs.getColumnCount(); i++) {
                        // Every column's value is asked for with the same fixed type code, so
                        // every cell prints through the same conversion.
                        line.append(i > 0 ? "\t" : "").append(rs.getValue(i, 12));
                    }
                    System.out.println(line);
                }
                rs.close();
                break;
            case "batch":
                // The statement is parsed once. The same SqlStatement is used to create the
                // statement and to queue each row.
                SqlStatement batchSql = SqlStatement.parse(arg1);
                QueryStatement bst = conn.createStatement(new StatementRequest(batchSql, null, null, null));
                for (String row : a.subList(2, a.size())) {
                    // Each row word is split on commas, and its values become one row of
                    // parameters. For example, "1,abc" gives NUMBER 1 and STRING abc.
                    conn.addBatchWithParams(bst, batchSql, parameters(Util.split(row, true, ",")));
                }
                // The results array is indexed in queue order. getBatchError(i) returns null for a
                // row that had no error, so only failed rows get a message column.
                int[] results = conn.executeBatch();
                for (int i = 0; i < results.length; i++) {
                    Exception e = conn.getBatchError(i);
                    System.out.println("row " + i + ": " + results[i] + (e == null ? "" : "\t" + e.getMessage()));
                }
                break;
            default:
                System.err.println("Actions: ping, schemas, tables, columns, privileges, sql, batch");
        }
    }

    private static QueryParameters parameters(String[] values) {
        QueryParameters params = new QueryParameters();
        for (String v : values) {
            // The whole value must match: an optional minus sign, digits, and an optional
            // fraction. For example, "42" and "-3.5" become NUMBER, while "1e5", ".5", "+1" and
            // "abc" stay STRING.
            params.add(new QueryParameter(v.matches("-?\\d+(\\.\\d+)?") ? ValueType.NUMBER : ValueType.STRING, v));
        }
        return params;
    }
}

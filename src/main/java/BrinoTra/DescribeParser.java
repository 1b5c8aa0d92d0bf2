/*
 * parse trims the type text and maps it through HiveTypes to a java.sql.Types code. It reads up to
 * two numbers from a trailing parenthesis and lets the TypeMapper pick length, precision and
 * scale. It then builds a ColumnInfo placed in the given table.
 */
package BrinoTra;

import java.sql.Types;

/**
 * Reads one row of DESC: a Hive primitive type, with its (len) or (p,s), becomes a column; a
 * complex or unknown type stays unresolved.
 */
public final class DescribeParser {
    private DescribeParser() {
    }

    public static ColumnDescriptor parse(String name, String typeText, String remarks, TableReference table, TypeMapper mapper) {
        String type = typeText.trim();
        // The full text, including any "(10,2)", is what HiveTypes maps.
        int sqlType = HiveTypes.toSqlType(type);
        // These five codes give an unresolved descriptor that keeps the trimmed type text.
        if (sqlType == Types.ARRAY || sqlType == Types.JAVA_OBJECT || sqlType == Types.STRUCT || sqlType == Types.OTHER
                || sqlType == Types.NULL) {
            return ColumnDescriptor.unresolved(name, type);
        }
        Integer first = null;
        Integer second = null;
        int open = type.indexOf('(');
        // Arguments are read only when some name comes before '(' and the text ends with ')'. For
        // example, "decimal(10,2)" gives first 10 and second 2. A non-numeric argument parses as
        // 0.
        if (open > 0 && type.endsWith(")")) {
            String[] args = Util.split(type.substring(open + 1, type.length() - 1), true, ",");
            first = args.length > 0 ? Util.parseInt(args[0], 0) : null;
            second = args.length > 1 ? Util.parseInt(args[1], 0) : null;
        }
        // DECIMAL sends both numbers as precision and scale, so "decimal(10,2)" resolves with
        // (null, 10, 2). Every other type sends only the first number as length, so "varchar(20)"
        // resolves with (20, null, null).
        TypeDescriptor td = sqlType == Types.DECIMAL ? mapper.resolve(sqlType, null, first, second)
                : mapper.resolve(sqlType, first, null, null);
        // The column gets ordinal 0, readOnly false, generated true, unique false, nullable true,
        // and hidden, key and autoIncrement false, with no foreign key and no properties.
        return ColumnDescriptor.forColumn(name, new ColumnInfo(0, table.getCatalog(), table.getSchema(), table.getName(),
                name, sqlType, td.length, td.precision, td.scale, false, true, false, true, false, false, false,
                remarks, null, null));
    }
}

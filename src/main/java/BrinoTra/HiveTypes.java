package BrinoTra;

import java.sql.Types;

public final class HiveTypes {
    private HiveTypes() {
    }

    // Maps a Hive type name, with or without its (len), (p,s) or <...> part, to a java.sql.Types code.
    public static int toSqlType(String hiveType) {
        String t = hiveType.trim().toLowerCase();
        int cut = t.length();
        for (char c : new char[]{'(', '<'}) {
            if (t.indexOf(c) >= 0) {
                cut = Math.min(cut, t.indexOf(c));
            }
        }
        switch (t.substring(0, cut).trim()) {
            case "tinyint": return Types.TINYINT;
            case "smallint": return Types.SMALLINT;
            case "int":
            case "integer": return Types.INTEGER;
            case "bigint": return Types.BIGINT;
            case "float": return Types.FLOAT;
            case "double": return Types.DOUBLE;
            case "decimal": return Types.DECIMAL;
            case "boolean": return Types.BOOLEAN;
            case "string":
            case "varchar": return Types.VARCHAR;
            case "char": return Types.CHAR;
            case "date": return Types.DATE;
            case "timestamp": return Types.TIMESTAMP;
            case "binary": return Types.BINARY;
            case "array": return Types.ARRAY;
            case "map": return Types.JAVA_OBJECT;
            case "struct": return Types.STRUCT;
            case "void":
            case "null": return Types.NULL;
            default: return Types.OTHER;
        }
    }
}

/*
 * Starts from a fixed precision for each java.sql.Types code, then lets each size argument that is
 * a Number override it; null or non-numeric arguments are ignored.
 */
package BrinoTra;

import java.sql.Types;

/**
 * Fills in the sizes of a java.sql.Types code that the server did not report.
 */
public class TypeMapper {

    public TypeDescriptor resolve(int sqlType, Object length, Object precision, Object scale) {
        int len;
        int prec;
        int sc = 0;
        switch (sqlType) {
            case Types.TINYINT: prec = 3; break;
            case Types.SMALLINT: prec = 5; break;
            case Types.INTEGER: prec = 10; break;
            case Types.BIGINT: prec = 19; break;
            case Types.FLOAT:
            case Types.REAL: prec = 7; break;
            case Types.DOUBLE: prec = 15; break;
            case Types.DECIMAL: prec = 10; break;
            case Types.BOOLEAN: prec = 1; break;
            case Types.DATE: prec = 10; break;
            case Types.TIMESTAMP: prec = 29; sc = 9; break;
            // Unlisted codes such as VARCHAR get Integer.MAX_VALUE as both precision and length
            // unless sizes are given.
            default: prec = Integer.MAX_VALUE; break;
        }
        len = prec;
        if (length instanceof Number) {
            len = ((Number) length).intValue();
        }
        if (precision instanceof Number) {
            prec = ((Number) precision).intValue();
            // A reported precision replaces the length too, so resolve(DECIMAL, 20, 12, 3) gives
            // length 12, precision 12 and scale 3.
            len = prec;
        }
        if (scale instanceof Number) {
            sc = ((Number) scale).intValue();
        }
        return new TypeDescriptor(len, prec, sc);
    }
}

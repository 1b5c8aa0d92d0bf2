/*
 * Describes one column: where it comes from (catalog, schema, table and column, with base table
 * and base column names), its SQL type code with length, precision and scale, seven flags,
 * remarks, a foreign key and extra properties. All fields are final and set only by the
 * constructors. The properties table is handed out as is, not copied.
 */
package BrinoTra;

import java.util.Hashtable;

public class ColumnInfo {
    /**
     * The position the caller gives; DescribeParser always passes 0.
     */
    private final int ordinal;
    private final String catalog;
    private final String schema;
    private final String table;
    /**
     * The underlying table name. The shorter constructor makes it equal to table.
     */
    private final String baseTable;
    private final String column;
    /**
     * The underlying column name. The shorter constructor makes it equal to column.
     */
    private final String baseColumn;
    /**
     * A java.sql.Types code. DescribeParser takes it from HiveTypes.toSqlType.
     */
    private final int sqlType;
    /**
     * Length, precision and scale hold whatever the caller supplies. DescribeParser takes them
     * from TypeMapper.resolve, so values that do not apply to a type are whatever the mapper
     * returned.
     */
    private final int length;
    private final int precision;
    private final int scale;
    private final boolean readOnly;
    private final boolean generated;
    private final boolean unique;
    private final boolean nullable;
    private final boolean hidden;
    private final boolean key;
    private final boolean autoIncrement;
    private final String remarks;
    private final String foreignKey;
    /**
     * May be null; DescribeParser passes null.
     */
    private final Hashtable<String, Object> properties;

    public ColumnInfo(int ordinal, String catalog, String schema, String table, String baseTable, String column,
                      String baseColumn, int sqlType, int length, int precision, int scale, boolean readOnly,
                      boolean generated, boolean unique, boolean nullable, boolean hidden, boolean key,
                      boolean autoIncrement, String remarks, String foreignKey, Hashtable<String, Object> properties) {
        this.ordinal = ordinal;
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.baseTable = baseTable;
        this.column = column;
        this.baseColumn = baseColumn;
        this.sqlType = sqlType;
        this.length = length;
        this.precision = precision;
        this.scale = scale;
        this.readOnly = readOnly;
        this.generated = generated;
        this.unique = unique;
        this.nullable = nullable;
        this.hidden = hidden;
        this.key = key;
        this.autoIncrement = autoIncrement;
        this.remarks = remarks;
        this.foreignKey = foreignKey;
        this.properties = properties;
    }

    /**
     * Has the same fields without separate base names. Base table and base column repeat table and
     * column, so table "t" and column "c" give baseTable "t" and baseColumn "c".
     */
    public ColumnInfo(int ordinal, String catalog, String schema, String table, String column, int sqlType,
                      int length, int precision, int scale, boolean readOnly, boolean generated, boolean unique,
                      boolean nullable, boolean hidden, boolean key, boolean autoIncrement, String remarks,
                      String foreignKey, Hashtable<String, Object> properties) {
        this(ordinal, catalog, schema, table, table, column, column, sqlType, length, precision, scale, readOnly,
                generated, unique, nullable, hidden, key, autoIncrement, remarks, foreignKey, properties);
    }

    public int getOrdinal() {
        return ordinal;
    }

    public String getColumnName() {
        return column;
    }

    public int getSqlType() {
        return sqlType;
    }

    public int getLength() {
        return length;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isKey() {
        return key;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getForeignKey() {
        return foreignKey;
    }

    public Hashtable<String, Object> getProperties() {
        return properties;
    }
}

package BrinoTra;

import java.util.ArrayList;
import java.util.List;

/**
 * A described table (its columns in order), or one described column: resolved when its type
 * maps to a column, unresolved with only its Hive type name otherwise.
 */
public class ColumnDescriptor {
    private final String name;
    private final ColumnInfo column;
    private final String typeName;
    private final List<ColumnDescriptor> columns = new ArrayList<ColumnDescriptor>();

    private ColumnDescriptor(String name, ColumnInfo column, String typeName) {
        this.name = name;
        this.column = column;
        this.typeName = typeName;
    }

    public static ColumnDescriptor forTable(String table) {
        return new ColumnDescriptor(table, null, null);
    }

    public static ColumnDescriptor forColumn(String name, ColumnInfo column) {
        return new ColumnDescriptor(name, column, null);
    }

    public static ColumnDescriptor unresolved(String name, String typeName) {
        return new ColumnDescriptor(name, null, typeName);
    }

    public void add(ColumnDescriptor col) {
        columns.add(col);
    }

    public ColumnDescriptor get(int index) {
        return columns.get(index);
    }

    public int size() {
        return columns.size();
    }

    public boolean isResolved() {
        return column != null;
    }

    public String getTypeName() {
        return typeName;
    }

    public ColumnInfo getColumn() {
        return column;
    }
}

package BrinoTra;

/**
 * The result columns that one select item gives.
 */
public class ColumnGroup {
    private final ColumnInfo[] columns;

    public ColumnGroup(ColumnInfo[] columns) {
        this.columns = columns;
    }

    public int getColumnCount() {
        return columns.length;
    }

    public ColumnInfo getColumn(int index) {
        return columns[index];
    }
}

package BrinoTra;

/**
 * Describes a table column by column: getColumnCount loads the description, then each column is
 * read with getDescriptor.
 */
public abstract class TableDescriber {

    protected abstract int getColumnCount(TableReference table);

    protected abstract ColumnDescriptor getDescriptor(TableReference table, int col);

    public ColumnInfo[] describe(TableReference table) {
        ColumnInfo[] cols = new ColumnInfo[getColumnCount(table)];
        for (int i = 0; i < cols.length; i++) {
            cols[i] = getDescriptor(table, i).getColumn();
        }
        return cols;
    }
}

/*
 * Gathers column metadata and rows, then builds a HiveResultSet held in memory. empty and withRows
 * reset this state and return this, so calls chain.
 */
package BrinoTra;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Builds result sets held in memory.
 */
public class ResultSetFactory {
    private final DataContext context;
    private final ResultOptions options;
    private ColumnInfo[] columns = new ColumnInfo[0];
    private final List<Object[]> rows = new ArrayList<Object[]>();

    public ResultSetFactory(DataContext context, ResultOptions options) {
        this.context = context;
        this.options = options;
    }

    public ResultSetFactory empty() {
        columns = new ColumnInfo[0];
        rows.clear();
        return this;
    }

    public ResultSetFactory withRows(ColumnInfo[] columns, Vector<Vector> data) {
        this.columns = columns;
        rows.clear();
        for (Vector row : data) {
            // Vector.toArray copies each row, so later changes to data do not reach the factory.
            rows.add(row.toArray());
        }
        return this;
    }

    public DataResultSet build() {
        // The row list is copied, so reusing the factory does not change result sets already
        // built.
        return new HiveResultSet(columns, new ArrayList<Object[]>(rows));
    }
}

package BrinoTra;

/**
 * Rows handed to the host program, read forward one at a time.
 */
public interface DataResultSet {
    boolean next() throws Exception;
    Object getValue(int index, int sqlType) throws Exception;
    int getColumnCount() throws Exception;
    ColumnInfo[] getColumns() throws Exception;
    void close() throws Exception;
}

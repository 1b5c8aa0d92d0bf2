package BrinoTra;

/**
 * A parsed statement.
 */
public abstract class SqlNode {
    protected TableReference table;

    protected SqlNode(TableReference table) {
        this.table = table;
    }

    public TableReference getTable() {
        return table;
    }

    // The table's name as Hive writes it: `schema`.`name`.
    public String getTableName() {
        return QueryGenerator.formatTable(table);
    }
}

package BrinoTra;

/**
 * INSERT INTO table [(columns)] VALUES (row), ...: each listed column carries its value in the
 * first row.
 */
public class ValuesNode extends SqlNode {
    final NodeList<ColumnNode> columns = new NodeList<ColumnNode>();
    final NodeList<Expression[]> rows = new NodeList<Expression[]>();

    public ValuesNode(TableReference table) {
        super(table);
    }

    public NodeList<ColumnNode> getColumns() {
        return columns;
    }

    public NodeList<Expression[]> getRows() {
        return rows;
    }
}

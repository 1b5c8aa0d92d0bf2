package BrinoTra;

/**
 * "*", or "t.*" when it has a table.
 */
public class WildcardColumn extends ColumnNode {
    public WildcardColumn(TableReference table) {
        super("*", null);
        this.table = table;
    }
}

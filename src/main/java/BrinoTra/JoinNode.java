package BrinoTra;

/**
 * One JOIN of a SELECT: its kind ("JOIN", "LEFT OUTER JOIN", ...), table and ON condition.
 */
public class JoinNode {
    final String type;
    final TableReference table;
    final Expression condition;

    public JoinNode(String type, TableReference table, Expression condition) {
        this.type = type;
        this.table = table;
        this.condition = condition;
    }
}

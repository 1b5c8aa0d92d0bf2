/*
 * A parsed SELECT whose parts are package-private fields filled in place. Getters return the live
 * lists, so changes made through them, such as NodeRewriter's ORDER BY rewrites, alter the node.
 * The lists start empty, while criteria, limit and offset stay null when their clause is absent.
 */
package BrinoTra;

public class SelectNode extends SqlNode {
    boolean distinct;
    NodeList<ColumnNode> columns = new NodeList<ColumnNode>();
    NodeList<JoinNode> joins = new NodeList<JoinNode>();
    Expression criteria;
    NodeList<Expression> groupBy = new NodeList<Expression>();
    NodeList<OrderItem> orderBy = new NodeList<OrderItem>();
    Expression limit;
    Expression offset;

    public SelectNode(TableReference table) {
        super(table);
    }

    public NodeList<ColumnNode> getColumns() {
        return columns;
    }

    public Expression getCriteria() {
        return criteria;
    }

    public NodeList<Expression> getGroupBy() {
        return groupBy;
    }

    public NodeList<JoinNode> getJoins() {
        return joins;
    }

    public NodeList<OrderItem> getOrderBy() {
        return orderBy;
    }

    public Expression getLimit() {
        return limit;
    }

    public Expression getOffset() {
        return offset;
    }
}

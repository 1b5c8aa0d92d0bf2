package BrinoTra;

/**
 * Rewrites the ORDER BY items of a SELECT one by one.
 */
public abstract class NodeRewriter {
    protected SelectNode select;

    public void rewrite(SqlStatement statement) throws Exception {
        select = statement.getSelect();
        if (select != null) {
            NodeList<OrderItem> items = select.getOrderBy();
            for (int i = 0; i < items.size(); i++) {
                items.set(i, resolveColumn(items.get(i)));
            }
        }
    }

    protected OrderItem resolveColumn(OrderItem item) throws Exception {
        return item;
    }
}

package BrinoTra;

/**
 * A named column. With an expression it is that expression under this name: a select item
 * "expr AS name", or an INSERT column with its value.
 */
public class ColumnReference extends ColumnNode {
    private final Expression expression;

    public ColumnReference(String name, Expression expression) {
        super(name, null);
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    public String getTableName() {
        return table == null ? null : table.getName();
    }

    @Override
    public Literal getValue() {
        return expression == null ? null : expression.getValue();
    }

    @Override
    public boolean isParameter() {
        Literal v = getValue();
        return v != null && v.getType() == ValueType.PARAMETER;
    }

    @Override
    public QueryParameter getParameter() {
        return isParameter() ? getValue().getBinding() : null;
    }
}

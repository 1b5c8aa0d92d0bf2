package BrinoTra;

/**
 * A subquery written as a function argument, as in NativeQuery(SELECT ...): its query is the
 * subquery's text.
 */
public class QueryArgument extends Expression {
    private final Expression query;

    public QueryArgument(String sql) {
        this.query = new ValueExpression(new Literal(ValueType.STRING, sql));
    }

    public Expression getQuery() {
        return query;
    }
}

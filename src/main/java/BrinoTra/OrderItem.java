/*
 * Holds one ORDER BY entry: the sorted expression, an optional direction and an optional
 * null-ordering keyword kept as given, and an int position. QueryGenerator writes the direction
 * and null ordering after the expression only when they are non-null.
 */
package BrinoTra;

public class OrderItem {
    private final Expression expression;
    private final String direction;
    private final String nullOrdering;
    private final int position;

    public OrderItem(Expression expression, String direction, String nullOrdering, int position) {
        this.expression = expression;
        this.direction = direction;
        this.nullOrdering = nullOrdering;
        this.position = position;
    }

    public Expression getExpression() {
        return expression;
    }

    public String getDirection() {
        return direction;
    }

    public String getNullOrdering() {
        return nullOrdering;
    }

    public int getPosition() {
        return position;
    }
}

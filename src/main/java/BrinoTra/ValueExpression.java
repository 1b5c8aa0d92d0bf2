/*
 * Expression whose value is the fixed Literal it was built with.
 */
package BrinoTra;

public class ValueExpression extends Expression {
    private final Literal literal;

    public ValueExpression(Literal literal) {
        this.literal = literal;
    }

    @Override
    public Literal getValue() {
        return literal;
    }
}

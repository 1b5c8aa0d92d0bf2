package BrinoTra;

/**
 * An operator with its operands: binary (a = b), prefix (NOT a, left null) or postfix
 * (a IS NULL, right null). Parenthesized records parentheses written around it.
 */
public class OperatorExpression extends Expression {
    final Expression left;
    final String operator;
    final Expression right;
    boolean parenthesized;

    public OperatorExpression(Expression left, String operator, Expression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }
}

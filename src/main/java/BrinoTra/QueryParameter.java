/*
 * An immutable, typed parameter value; getLiteral builds a new, unbound Literal with the same type
 * and value on each call.
 */
package BrinoTra;

public class QueryParameter {
    private final ValueType type;
    private final Object value;

    public QueryParameter(ValueType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public ValueType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public Literal getLiteral() {
        return new Literal(type, value);
    }
}

/*
 * Holds one constant of a statement with its type, value and optional source text. A parameter
 * literal can also carry the QueryParameter bound to it, which generators read back through
 * getBinding.
 */
package BrinoTra;

/**
 * A constant of a statement, or a ? parameter, which bindParameters binds to its value.
 */
public class Literal {
    private final ValueType type;
    private final Object value;
    private final String text;
    private QueryParameter binding;

    public Literal(ValueType type, Object value, String text) {
        this.type = type;
        this.value = value;
        this.text = text;
    }

    public Literal(ValueType type, Object value) {
        this(type, value, null);
    }

    public ValueType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public String asString(String def) {
        // Returns def for a null value and for a NULL-typed literal, even if that literal holds an
        // object.
        return value == null || type == ValueType.NULL ? def : value.toString();
    }

    public void bind(QueryParameter parameter) {
        this.binding = parameter;
    }

    public QueryParameter getBinding() {
        return binding;
    }
}

package BrinoTra;

public class FunctionNode extends ColumnNode {
    private final NodeList arguments;
    private final boolean aggregate;
    private final Expression filter;

    public FunctionNode(String name, NodeList arguments) {
        this(name, null, arguments, false, null);
    }

    public FunctionNode(String name, String alias, NodeList arguments, boolean aggregate, Expression filter) {
        super(name, alias);
        this.arguments = arguments == null ? new NodeList() : arguments;
        this.aggregate = aggregate;
        this.filter = filter;
    }

    public NodeList getArguments() {
        return arguments;
    }
}

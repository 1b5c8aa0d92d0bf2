/*
 * Holds the four parts of one run request, fixed at construction.
 */
package BrinoTra;

/**
 * A statement the host program asks to run, with its parameters.
 */
public class StatementRequest {
    private final SqlStatement statement;
    private final QueryParameters parameters;
    private final ResultOptions options;
    private final DataContext context;

    /**
     * The arguments are stored as given, with no null checks and no copies.
     */
    public StatementRequest(SqlStatement statement, QueryParameters parameters, ResultOptions options, DataContext context) {
        this.statement = statement;
        this.parameters = parameters;
        this.options = options;
        this.context = context;
    }

    public SqlStatement getStatement() {
        return statement;
    }

    public QueryParameters getParameters() {
        return parameters;
    }

    public ResultOptions getOptions() {
        return options;
    }

    public DataContext getContext() {
        return context;
    }
}

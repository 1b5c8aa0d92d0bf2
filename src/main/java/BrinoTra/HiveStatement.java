package BrinoTra;

public class HiveStatement implements QueryStatement {
    private final ConnectionProperties props;
    private final StatementRequest request;
    private boolean nativeQuery;

    public HiveStatement(ConnectionProperties props, StatementRequest request) {
        this.props = props;
        this.request = request;
    }

    @Override
    public StatementRequest getRequest() {
        return request;
    }

    @Override
    public boolean isNativeQuery() {
        return nativeQuery;
    }

    public void setNativeQuery(boolean nativeQuery) {
        this.nativeQuery = nativeQuery;
    }
}

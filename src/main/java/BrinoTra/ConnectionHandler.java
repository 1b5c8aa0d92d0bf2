/*
 * Declares the connection life cycle (connect, ping, disconnect, close), transaction control and
 * the query timeout. It also covers creating, planning, running and cancelling statements, plus
 * two error hooks. A statement from createStatement is what executeStatement, getResultPlan and
 * cancel take.
 */
package BrinoTra;

/**
 * A connection the host program opens, checks and closes, and through which it runs statements.
 */
public interface ConnectionHandler {
    void connect() throws Exception;
    void disconnect() throws Exception;
    void ping() throws Exception;
    void close() throws Exception;
    boolean isInTransaction() throws Exception;
    void setAutoCommit(boolean autoCommit) throws Exception;
    void commit() throws Exception;
    void rollback() throws Exception;
    void setQueryTimeout(int seconds) throws Exception;
    QueryStatement createStatement(StatementRequest query) throws Exception;
    ResultPlan getResultPlan(QueryStatement query) throws Exception;
    DataResultSet executeStatement(QueryStatement query, QueryParameters qparams, int schemaOpt) throws Exception;
    void cancel(QueryStatement query) throws Exception;
    boolean handleSessionError(Exception ex);
    void onError(Exception ex);
}

/*
 * Names the session and statement text for an execute call, and whether it should run
 * asynchronously.
 */
package BrinoTra;

public class ExecuteStatementRequest {
    public final SessionHandle sessionHandle;
    public final String statement;
    /**
     * Defaults to false. CliService copies it into the Thrift request.
     */
    public boolean runAsync;

    public ExecuteStatementRequest(SessionHandle sessionHandle, String statement) {
        this.sessionHandle = sessionHandle;
        this.statement = statement;
    }

    public void setRunAsync(boolean runAsync) {
        this.runAsync = runAsync;
    }
}

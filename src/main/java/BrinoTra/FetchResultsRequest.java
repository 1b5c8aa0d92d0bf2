/*
 * Names the operation to fetch from and the most rows to ask for, which is 1000 unless maxRows is
 * changed. CliService sends it as a FETCH_NEXT call.
 */
package BrinoTra;

public class FetchResultsRequest {
    public static final int DEFAULT_ROWS = 1000;

    public final OperationHandle operationHandle;
    public long maxRows = DEFAULT_ROWS;

    public FetchResultsRequest(OperationHandle operationHandle) {
        this.operationHandle = operationHandle;
    }
}

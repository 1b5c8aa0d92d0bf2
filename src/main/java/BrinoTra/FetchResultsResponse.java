/*
 * Wraps a Thrift fetch reply. getStatus builds a new ResponseStatus from the reply's status on
 * each call, and getResults returns the reply's TRowSet as is, the form ColumnarResultSet.decode
 * reads.
 */
package BrinoTra;

import org.apache.hive.service.rpc.thrift.TFetchResultsResp;
import org.apache.hive.service.rpc.thrift.TRowSet;

public class FetchResultsResponse {
    private final TFetchResultsResp resp;

    public FetchResultsResponse(TFetchResultsResp resp) {
        this.resp = resp;
    }

    public ResponseStatus getStatus() {
        return new ResponseStatus(resp.getStatus());
    }

    public TRowSet getResults() {
        return resp.getResults();
    }
}

/*
 * Keeps the raw Thrift status of a close-session reply and wraps it in a new ResponseStatus on
 * each getStatus call.
 */
package BrinoTra;

import org.apache.hive.service.rpc.thrift.TStatus;

public class CloseSessionResponse {
    private final TStatus status;

    public CloseSessionResponse(TStatus status) {
        this.status = status;
    }

    public ResponseStatus getStatus() {
        return new ResponseStatus(status);
    }
}

/*
 * Pairs the Thrift status of a reply that starts an operation with that operation's handle. The
 * handle is wrapped once, at construction, and stays null when the reply has none. getStatus
 * builds a new ResponseStatus on each call.
 */
package BrinoTra;

import org.apache.hive.service.rpc.thrift.TOperationHandle;
import org.apache.hive.service.rpc.thrift.TStatus;

/**
 * A reply that starts an operation on the server.
 */
public class OperationResponse {
    public final OperationHandle operationHandle;
    private final TStatus status;

    public OperationResponse(TStatus status, TOperationHandle handle) {
        this.status = status;
        this.operationHandle = handle == null ? null : new OperationHandle(handle);
    }

    public ResponseStatus getStatus() {
        return new ResponseStatus(status);
    }

    public OperationHandle getOperationHandle() {
        return operationHandle;
    }
}

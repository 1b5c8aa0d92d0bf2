/*
 * An execute reply: its status and operation handle, both kept by OperationResponse.
 */
package BrinoTra;

import org.apache.hive.service.rpc.thrift.TOperationHandle;
import org.apache.hive.service.rpc.thrift.TStatus;

public class ExecuteStatementResponse extends OperationResponse {
    public ExecuteStatementResponse(TStatus status, TOperationHandle handle) {
        super(status, handle);
    }
}

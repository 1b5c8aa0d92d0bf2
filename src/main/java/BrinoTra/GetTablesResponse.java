package BrinoTra;

import org.apache.hive.service.rpc.thrift.TOperationHandle;
import org.apache.hive.service.rpc.thrift.TStatus;

public class GetTablesResponse extends OperationResponse {
    public GetTablesResponse(TStatus status, TOperationHandle handle) {
        super(status, handle);
    }
}

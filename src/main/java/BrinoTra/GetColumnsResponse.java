package BrinoTra;

import org.apache.hive.service.rpc.thrift.TOperationHandle;
import org.apache.hive.service.rpc.thrift.TStatus;

public class GetColumnsResponse extends OperationResponse {
    public GetColumnsResponse(TStatus status, TOperationHandle handle) {
        super(status, handle);
    }
}

package BrinoTra;

import org.apache.hive.service.rpc.thrift.TOperationHandle;
import org.apache.hive.service.rpc.thrift.TStatus;

public class GetPrimaryKeysResponse extends OperationResponse {
    public GetPrimaryKeysResponse(TStatus status, TOperationHandle handle) {
        super(status, handle);
    }
}

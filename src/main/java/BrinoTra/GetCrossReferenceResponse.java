package BrinoTra;

import org.apache.hive.service.rpc.thrift.TOperationHandle;
import org.apache.hive.service.rpc.thrift.TStatus;

public class GetCrossReferenceResponse extends OperationResponse {
    public GetCrossReferenceResponse(TStatus status, TOperationHandle handle) {
        super(status, handle);
    }
}

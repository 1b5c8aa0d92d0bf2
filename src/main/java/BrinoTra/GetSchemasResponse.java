package BrinoTra;

import org.apache.hive.service.rpc.thrift.TOperationHandle;
import org.apache.hive.service.rpc.thrift.TStatus;

public class GetSchemasResponse extends OperationResponse {
    public GetSchemasResponse(TStatus status, TOperationHandle handle) {
        super(status, handle);
    }
}

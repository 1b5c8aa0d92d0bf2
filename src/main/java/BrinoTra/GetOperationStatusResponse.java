package BrinoTra;

import org.apache.hive.service.rpc.thrift.TGetOperationStatusResp;
import org.apache.hive.service.rpc.thrift.TOperationState;

public class GetOperationStatusResponse {
    private final TGetOperationStatusResp resp;

    public GetOperationStatusResponse(TGetOperationStatusResp resp) {
        this.resp = resp;
    }

    public ResponseStatus getStatus() {
        return new ResponseStatus(resp.getStatus());
    }

    public TOperationState getOperationState() {
        return resp.getOperationState();
    }

    public String getErrorMessage() {
        return resp.getErrorMessage();
    }
}

package BrinoTra;

public class GetOperationStatusRequest {
    public final OperationHandle operationHandle;

    public GetOperationStatusRequest(OperationHandle operationHandle) {
        this.operationHandle = operationHandle;
    }
}

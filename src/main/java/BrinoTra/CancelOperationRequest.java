/*
 * Carries the operation handle that CliService.Client.cancelOperation sends in its cancel call.
 */
package BrinoTra;

public class CancelOperationRequest {
    public final OperationHandle operationHandle;

    public CancelOperationRequest(OperationHandle operationHandle) {
        this.operationHandle = operationHandle;
    }
}

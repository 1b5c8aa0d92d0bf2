/*
 * Carries the operation handle that CliService.Client.closeOperation sends.
 */
package BrinoTra;

public class CloseOperationRequest {
    public final OperationHandle operationHandle;

    public CloseOperationRequest(OperationHandle operationHandle) {
        this.operationHandle = operationHandle;
    }
}

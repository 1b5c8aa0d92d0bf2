/*
 * Carries the session handle that CliService.Client.closeSession sends.
 */
package BrinoTra;

public class CloseSessionRequest {
    public final SessionHandle sessionHandle;

    public CloseSessionRequest(SessionHandle sessionHandle) {
        this.sessionHandle = sessionHandle;
    }
}

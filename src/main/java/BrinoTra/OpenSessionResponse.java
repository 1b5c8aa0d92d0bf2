/*
 * Wraps a Thrift open-session reply and builds a provider-level status and session handle from it
 * on each call.
 */
package BrinoTra;

import org.apache.hive.service.rpc.thrift.TOpenSessionResp;

public class OpenSessionResponse {
    private final TOpenSessionResp resp;

    public OpenSessionResponse(TOpenSessionResp resp) {
        this.resp = resp;
    }

    public ResponseStatus getStatus() {
        return new ResponseStatus(resp.getStatus());
    }

    public SessionHandle getSessionHandle() {
        // Returns null instead of wrapping a missing handle.
        return resp.getSessionHandle() == null ? null : new SessionHandle(resp.getSessionHandle());
    }
}

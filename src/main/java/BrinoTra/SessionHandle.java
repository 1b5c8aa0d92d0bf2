/*
 * Wraps the Thrift handle that identifies an open session.
 */
package BrinoTra;

import org.apache.hive.service.rpc.thrift.TSessionHandle;

public class SessionHandle {
    public final TSessionHandle handle;

    public SessionHandle(TSessionHandle handle) {
        this.handle = handle;
    }
}

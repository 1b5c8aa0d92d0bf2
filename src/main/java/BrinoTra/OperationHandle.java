/*
 * Wraps a Thrift operation handle; hasResultSet reports the handle's flag that tells whether the
 * operation yields rows.
 */
package BrinoTra;

import org.apache.hive.service.rpc.thrift.TOperationHandle;

public class OperationHandle {
    public final TOperationHandle handle;

    public OperationHandle(TOperationHandle handle) {
        this.handle = handle;
    }

    public boolean hasResultSet() {
        return handle.isHasResultSet();
    }
}

/*
 * Wraps a Thrift status and forwards its code, error message and text. The wrapped status must not
 * be null, since each getter reads it directly.
 */
package BrinoTra;

import org.apache.hive.service.rpc.thrift.TStatus;
import org.apache.hive.service.rpc.thrift.TStatusCode;

public class ResponseStatus {
    private final TStatus status;

    public ResponseStatus(TStatus status) {
        this.status = status;
    }

    public TStatusCode getStatusCode() {
        return status.getStatusCode();
    }

    public String getErrorMessage() {
        return status.getErrorMessage();
    }

    @Override
    public String toString() {
        return status.toString();
    }
}

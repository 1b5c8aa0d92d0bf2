/*
 * Constants naming the Thrift CLI success and error status codes; not instantiable.
 */
package BrinoTra;

import org.apache.hive.service.rpc.thrift.TStatusCode;

public final class StatusCode {
    public static final TStatusCode SUCCESS_STATUS = TStatusCode.SUCCESS_STATUS;
    public static final TStatusCode ERROR_STATUS = TStatusCode.ERROR_STATUS;

    private StatusCode() {
    }
}

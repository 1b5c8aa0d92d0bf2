/*
 * Re-exports four Thrift operation states (finished, canceled, error, closed) under short names;
 * the private constructor blocks instantiation.
 */
package BrinoTra;

import org.apache.hive.service.rpc.thrift.TOperationState;

public final class OperationState {
    public static final TOperationState FINISHED_STATE = TOperationState.FINISHED_STATE;
    public static final TOperationState CANCELED_STATE = TOperationState.CANCELED_STATE;
    public static final TOperationState ERROR_STATE = TOperationState.ERROR_STATE;
    public static final TOperationState CLOSED_STATE = TOperationState.CLOSED_STATE;

    private OperationState() {
    }
}

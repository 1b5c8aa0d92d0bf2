package BrinoTra;

import org.apache.hive.service.rpc.thrift.TGetInfoType;

public class GetInfoRequest {
    public final SessionHandle sessionHandle;
    public final TGetInfoType infoType;

    public GetInfoRequest(SessionHandle sessionHandle, TGetInfoType infoType) {
        this.sessionHandle = sessionHandle;
        this.infoType = infoType;
    }
}

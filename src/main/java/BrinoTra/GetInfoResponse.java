package BrinoTra;

import org.apache.hive.service.rpc.thrift.TGetInfoResp;
import org.apache.hive.service.rpc.thrift.TGetInfoValue;

public class GetInfoResponse {
    private final TGetInfoResp resp;

    public GetInfoResponse(TGetInfoResp resp) {
        this.resp = resp;
    }

    public ResponseStatus getStatus() {
        return new ResponseStatus(resp.getStatus());
    }

    public TGetInfoValue getInfoValue() {
        return resp.getInfoValue();
    }
}

package BrinoTra;

public class GetPrimaryKeysRequest {
    public final SessionHandle sessionHandle;
    public String catalogName;
    public String schemaName;
    public String tableName;

    public GetPrimaryKeysRequest(SessionHandle sessionHandle) {
        this.sessionHandle = sessionHandle;
    }
}

package BrinoTra;

public class GetColumnsRequest {
    public final SessionHandle sessionHandle;
    public String catalogName;
    public String schemaName;
    public String tableName;
    public String columnName;

    public GetColumnsRequest(SessionHandle sessionHandle) {
        this.sessionHandle = sessionHandle;
    }
}

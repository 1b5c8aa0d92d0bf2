package BrinoTra;

public class GetSchemasRequest {
    public final SessionHandle sessionHandle;
    public String catalogName;

    public GetSchemasRequest(SessionHandle sessionHandle) {
        this.sessionHandle = sessionHandle;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }
}

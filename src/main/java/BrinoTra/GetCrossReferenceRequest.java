package BrinoTra;

public class GetCrossReferenceRequest {
    public final SessionHandle sessionHandle;
    public String foreignCatalogName;
    public String foreignSchemaName;
    public String foreignTableName;

    public GetCrossReferenceRequest(SessionHandle sessionHandle) {
        this.sessionHandle = sessionHandle;
    }
}

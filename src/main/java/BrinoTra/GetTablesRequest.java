package BrinoTra;

public class GetTablesRequest {
    public final SessionHandle sessionHandle;
    public String catalogName;
    public String schemaName;
    public String tableName;
    public String tableTypes;

    public GetTablesRequest(SessionHandle sessionHandle) {
        this.sessionHandle = sessionHandle;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    // A comma list of table types, for example "TABLE" or "TABLE,VIEW".
    public void setTableTypes(String tableTypes) {
        this.tableTypes = tableTypes;
    }
}

/*
 * One schema metadata entry: catalog, schema name and remarks, all fixed at construction; only the
 * two names have getters.
 */
package BrinoTra;

public class SchemaInfo {
    private final String catalog;
    private final String schema;
    private final String remarks;

    public SchemaInfo(String catalog, String schema, String remarks) {
        this.catalog = catalog;
        this.schema = schema;
        this.remarks = remarks;
    }

    public String getCatalogName() {
        return catalog;
    }

    public String getSchemaName() {
        return schema;
    }
}

/*
 * Declares the metadata lookups a provider answers, each returning an array of info objects and
 * allowed to throw any Exception. Callers filter by catalog, schema and object names, by table
 * types for tables, and by an int unique flag for indexes.
 */
package BrinoTra;

/**
 * Catalog, schema, table and column metadata served to the host program.
 */
public interface MetadataProvider {
    CatalogInfo[] getCatalogs() throws Exception;
    SchemaInfo[] getSchemas(String catalog) throws Exception;
    TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception;
    ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception;
    ProcedureInfo[] getProcedures(String procedureQualifier, String schemaPattern, String procedureNamePattern) throws Exception;
    IndexInfo[] getIndexInfo(String catalog, String schema, String table, int unique) throws Exception;
    PrivilegeInfo[] getTablePrivileges(String catalog, String schema, String table) throws Exception;
    SuperTableInfo[] getSuperTables(String catalog, String schema, String table) throws Exception;
    SuperTypeInfo[] getSuperTypes(String catalog, String schema, String type) throws Exception;
}

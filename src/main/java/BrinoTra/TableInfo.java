/*
 * Holds one table's descriptive fields, all final and set once in the constructor; only the
 * schema, name and type have getters.
 */
package BrinoTra;

import java.util.Hashtable;

public class TableInfo {
    private final String catalog;
    private final String schema;
    private final String name;
    private final String type;
    private final String owner;
    private final String remarks;
    private final boolean temporary;
    /**
     * Kept as the caller's own Hashtable rather than a copy; a Hashtable takes neither null keys
     * nor null values.
     */
    private final Hashtable<String, Object> properties;

    public TableInfo(String catalog, String schema, String name, String type, String owner, String remarks,
                     boolean temporary, Hashtable<String, Object> properties) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.owner = owner;
        this.remarks = remarks;
        this.temporary = temporary;
        this.properties = properties;
    }

    public String getSchemaName() {
        return schema;
    }

    public String getTableName() {
        return name;
    }

    public String getTableType() {
        return type;
    }
}

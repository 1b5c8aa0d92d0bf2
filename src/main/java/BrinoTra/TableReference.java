/*
 * Holds a table's dotted name parts plus two package-level fields that the parser sets after
 * construction.
 */
package BrinoTra;

/**
 * A table named as [catalog.][schema.]name, or a table function such as NativeQuery('...').
 */
public class TableReference {
    private final String catalog;
    private final String schema;
    private final String name;
    /**
     * Set by SqlStatement's parser for table functions; when present, it decides isFunction and
     * getName.
     */
    FunctionNode function;
    String alias;

    public TableReference(String catalog, String schema, String name) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
    }

    public boolean isFunction() {
        return function != null;
    }

    public FunctionNode getFunction() {
        return function;
    }

    public String getName() {
        // For a table function, the function's name is reported, which the parser also stores as
        // the name.
        return function != null ? function.getName() : name;
    }

    public String getSchema() {
        return schema;
    }

    public String getCatalog() {
        return catalog;
    }
}

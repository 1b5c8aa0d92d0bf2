package BrinoTra;

import java.util.Hashtable;

public class HiveDataContext extends DataContext {
    private final TypeMapper typeMapper = new TypeMapper();

    public HiveDataContext(ConnectionProperties properties) {
        super(properties);
    }

    public TypeMapper getTypeMapper() {
        return typeMapper;
    }

    public ConnectionProperties getProperties() {
        return properties;
    }

    // Column groups of a statement's result, by name; none are known before it runs.
    public Hashtable<String, ColumnGroup> getColumnGroups(SqlNode node) {
        return new Hashtable<String, ColumnGroup>();
    }
}

/*
 * Holds the connection properties, and creates a new MetadataCache for each context, so separate
 * contexts never share cached metadata.
 */
package BrinoTra;

public class DataContext {
    private final MetadataCache metadataCache = new MetadataCache();
    protected final ConnectionProperties properties;

    public DataContext(ConnectionProperties properties) {
        this.properties = properties;
    }

    public MetadataCache getMetadataCache() {
        return metadataCache;
    }
}

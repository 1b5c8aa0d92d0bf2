package BrinoTra;

import java.util.Set;
import java.util.TreeMap;

/**
 * The settings the host program gives a connection, by case-insensitive name.
 */
public class ConnectionProperties {
    public static final String DEFAULT_CATALOG = "Databricks";

    private final TreeMap<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private ProviderLogger logger;
    private HiveDatabaseConnection connection;

    public String get(String name) {
        return values.get(name);
    }

    public void set(String name, String value) {
        values.put(name, value);
    }

    public Set<String> getNames() {
        return values.keySet();
    }

    public String getCatalogName() {
        return Util.valueOrDefault(get("Catalog"), DEFAULT_CATALOG);
    }

    public ProviderLogger getLogger() {
        return logger;
    }

    public void setLogger(ProviderLogger logger) {
        this.logger = logger;
    }

    // The connection created with these properties; it serves the metadata that HiveUtil reads.
    public HiveDatabaseConnection getConnection() {
        return connection;
    }

    public void setConnection(HiveDatabaseConnection connection) {
        this.connection = connection;
    }
}

/*
 * Holds what a transport reads: named options and connection properties, in two separate maps. The
 * same name in each map never collides. Names match case-insensitively when requested.
 */
package BrinoTra;

import java.util.Map;
import java.util.TreeMap;

/**
 * What a transport reads: options set for it by name, and the connection properties.
 */
public class ConnectionSettings {
    private final SettingsContext context;
    private final Map<String, String> options;
    private final Map<String, String> properties;

    /**
     * ignoreCase picks case-insensitive TreeMaps for both maps. For example, with it set,
     * setOption("Host", v) is then found by getOption("host"); without it, that lookup returns
     * null.
     */
    public ConnectionSettings(SettingsContext context, boolean ignoreCase) {
        this.context = context;
        this.options = ignoreCase ? new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER) : new TreeMap<String, String>();
        this.properties = ignoreCase ? new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER) : new TreeMap<String, String>();
    }

    public void setOption(String name, String value) {
        options.put(name, value);
    }

    public String getOption(String name) {
        return options.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public String getProperty(String name) {
        return properties.get(name);
    }
}

/*
 * Forwards log messages to a ProviderLogger under the connection category, tagged with the
 * connection name. Messages whose level is above the verbosity are dropped; for example, with
 * verbosity 2, levels 1 and 2 pass and level 3 is dropped. Verbosity starts at 0, and nothing is
 * written until a logger is set.
 */
package BrinoTra;

public class ConnectionAwareLogger implements SystemLogger {
    private ProviderLogger logger;
    private int verbosity;
    private String connectionName;

    public void setLogger(ProviderLogger logger) {
        this.logger = logger;
    }

    public void setVerbosity(int verbosity) {
        this.verbosity = verbosity;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    @Override
    public void log(int level, String message) {
        // The logger is read once into a local, so the null check and the call use the same
        // object.
        ProviderLogger log = logger;
        if (log != null && level <= verbosity) {
            log.log(level, LogCategory.CONNECTION.forConnection(connectionName), message);
        }
    }
}

/*
 * Holds the mutable state of one session. Its public fields are filled in by other code; the
 * constructor records only the user connection, log file and timeout.
 */
package BrinoTra;

/**
 * One Thrift CLI session: its transport, client and handle, and what the server reported.
 */
public class ThriftConnection {
    public SessionHandle sessionHandle;
    public CliService.Client client;
    public Transport transport;
    public int protocolVersion;
    public String serverVersion;
    public int serverType;
    public DataContext dataContext;

    private final String userConnection;
    private final String logFile;
    private final int timeout;
    /**
     * A private object handed out by getLock for callers to synchronize on; the class itself never
     * locks it.
     */
    private final Object lock = new Object();

    public ThriftConnection(String userConnection, String logFile, int timeout) {
        this.userConnection = userConnection;
        this.logFile = logFile;
        this.timeout = timeout;
    }

    public void setProperties(ConnectionProperties props) {
        // Each call replaces the data context with a new HiveDataContext built from the given
        // properties.
        this.dataContext = new HiveDataContext(props);
    }

    public Object getLock() {
        return lock;
    }

    /**
     * True as soon as a transport object is assigned, whether or not it has been opened.
     */
    public boolean isTransportReady() {
        return transport != null;
    }
}

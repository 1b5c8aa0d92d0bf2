package BrinoTra;

/**
 * The connection settings as loadSettings reads them from the properties.
 */
public class HiveConnectionConfig {
    public String transportMode;
    public String server;
    public int port;
    public String httpPath;
    public String user;
    public String password;
    public String database;
    public String userConnection;
    public int pageSize;
    public boolean useSSL;
    public boolean queryPassthrough;
    public boolean useInsertSelectSyntax;
    public String failoverHosts;
    public String authScheme;
    public int protocolVersion;
    public int resultQueueSize;
    public String logFile;
    public ProviderLogger logger;
    public String describeCommand;
    public boolean detectView;
    public boolean enablePrimaryKeys;
    public int maxSqlLength;
    public int asyncQueryTimeout;
    public boolean supportNativeDataType;
    public boolean useSSH;
    public String sshAuthMode;
    public String sshUser;
    public String sshPassword;
    public String sshServer;
    public String sshPort;
    public String sshServerFingerPrint;
    public String sshClientCert;
    public String sshClientCertType;
    public String sshClientCertSubject;
    public String sshClientCertPassword;
}

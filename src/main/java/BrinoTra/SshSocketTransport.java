package BrinoTra;

public class SshSocketTransport extends SocketTransport {
    public SshSocketTransport(String server, int port, ConnectionSettings settings, ProviderLogger logger) {
        super(server, port, settings);
        throw new UnsupportedOperationException("SSH tunnel");
    }
}

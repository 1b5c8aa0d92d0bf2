package BrinoTra;

public class SslSocketTransport extends SocketTransport {
    public SslSocketTransport(String server, int port, ConnectionSettings settings, ProviderLogger logger, SslSocketOptions options) {
        super(server, port, settings);
        throw new UnsupportedOperationException("HTTP transport, SSL, and the file-upload batch path");
    }
}

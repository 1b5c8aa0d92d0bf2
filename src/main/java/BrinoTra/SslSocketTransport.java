/*
 * Overrides SocketTransport's connect step to wrap each plain socket in TLS, using the given
 * options' factory.
 */
package BrinoTra;

import javax.net.ssl.SSLSocket;
import java.io.IOException;
import java.net.Socket;

/**
 * A TCP socket with TLS on it, trusting what the SslSocketOptions name.
 */
public class SslSocketTransport extends SocketTransport {
    private final ProviderLogger logger;
    private final SslSocketOptions options;

    public SslSocketTransport(String server, int port, ConnectionSettings settings, ProviderLogger logger, SslSocketOptions options) {
        super(server, port, settings);
        this.logger = logger;
        this.options = options;
    }

    @Override
    protected Socket connect(String host, int port) throws IOException {
        // Handshaking here makes certificate failures surface as IOException from connect, so
        // SocketTransport.open moves on to the next host.
        SSLSocket ssl = (SSLSocket) options.getSocketFactory().createSocket(super.connect(host, port), host, port, true);
        ssl.startHandshake();
        return ssl;
    }
}

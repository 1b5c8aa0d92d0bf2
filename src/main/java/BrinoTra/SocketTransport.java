package BrinoTra;

import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP socket. The server may be a comma list, with the matching ports in the settings' port
 * list; each is tried in turn and the first that accepts is used.
 */
public class SocketTransport extends Transport {
    protected final String server;
    protected final int port;
    protected final ConnectionSettings settings;
    protected final SystemLogger log = SystemLoggers.getLogger(SocketTransport.class);

    public SocketTransport(String server, int port, ConnectionSettings settings) {
        super(null);
        this.server = server;
        this.port = port;
        this.settings = settings;
    }

    protected int getTimeout() {
        return Util.parseInt(settings.getProperty("Timeout"), 60) * 1000;
    }

    @Override
    public void open() throws TTransportException {
        String[] hosts = Util.split(server, true, ",");
        String portList = settings.getProperty("port");
        String[] ports = portList == null ? new String[0] : Util.split(portList, true, ",");
        TTransportException last = null;
        for (int i = 0; i < hosts.length; i++) {
            int p = i < ports.length ? Util.parseInt(ports[i], port) : port;
            log.log(3, "Connecting to " + hosts[i] + ":" + p);
            try {
                TSocket socket = new TSocket(connect(hosts[i], p));
                socket.setTimeout(getTimeout());
                inner = socket;
                return;
            } catch (IOException ex) {
                log.log(2, "Could not connect to " + hosts[i] + ":" + p + ": " + Util.getErrorMessage(ex));
                last = new TransportException("Could not connect to " + hosts[i] + ":" + p + ": " + Util.getErrorMessage(ex), ex);
            }
        }
        throw last != null ? last : new TransportException("No server to connect to.", null);
    }

    // Opens the socket that carries the session; subclasses layer TLS or a tunnel on it.
    protected Socket connect(String host, int port) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), getTimeout());
        socket.setSoTimeout(getTimeout());
        return socket;
    }
}

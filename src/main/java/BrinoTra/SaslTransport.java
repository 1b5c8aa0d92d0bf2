/*
 * Wraps a transport with SASL. open makes sure the socket is open, gets a client for the server's
 * host from the mechanism, and runs the Thrift SASL handshake over the socket. The resulting
 * TSaslClientTransport is kept as the inner transport, and close goes through it when present.
 */
package BrinoTra;

import org.apache.thrift.transport.TSaslClientTransport;
import org.apache.thrift.transport.TTransportException;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import java.util.HashMap;
import java.util.Map;

/**
 * Negotiates a SASL mechanism on the socket when it opens, then frames the session's bytes.
 */
public class SaslTransport extends Transport {
    private final Transport socket;
    private final SaslMechanism mechanism;
    /**
     * Quality of protection handed to the SASL client; setQop only takes effect if called before
     * open.
     */
    private String qop = "auth";

    public SaslTransport(Transport socket, SaslMechanism mechanism) {
        // No inner transport exists until open builds the SASL transport over the socket.
        super(null);
        this.socket = socket;
        this.mechanism = mechanism;
    }

    public void setQop(String qop) {
        this.qop = qop;
    }

    @Override
    public void open() throws TTransportException {
        // A socket that is already open is reused instead of being opened again.
        if (!socket.isOpen()) {
            socket.open();
        }
        Map<String, String> props = new HashMap<String, String>();
        props.put(Sasl.QOP, qop);
        // A SocketTransport supplies the first host of its comma-separated server list as the SASL
        // server name; any other transport uses localhost.
        String host = socket instanceof SocketTransport ? Util.split(((SocketTransport) socket).server, true, ",")[0] : "localhost";
        try {
            inner = new TSaslClientTransport(mechanism.createClient(host, props), socket);
        } catch (SaslException ex) {
            // The socket is closed before throwing, so a failed mechanism setup leaves no
            // connection open.
            socket.close();
            throw new TransportException(Util.getErrorMessage(ex), ex);
        }
        try {
            inner.open();
        } catch (TTransportException ex) {
            socket.close();
            // A failed handshake raises ProtocolFailureException rather than plain
            // TransportException, so callers can tell it apart from a setup failure.
            throw new ProtocolFailureException(Util.getErrorMessage(ex), ex);
        }
    }

    @Override
    public void close() {
        // Closing the SASL transport also closes the socket under it; before open, only the socket
        // exists to close.
        if (inner != null) {
            inner.close();
        } else {
            socket.close();
        }
    }
}

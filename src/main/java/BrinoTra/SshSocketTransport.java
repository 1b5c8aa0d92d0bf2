/*
 * Replaces the plain TCP connect of SocketTransport, which open calls once for each listed host.
 * Each call opens an SSH session, has it forward a free local port to that host and port, and then
 * connects the base class's socket, with its timeouts, to that local end. When UseSSL is on, TLS
 * is laid over the forwarded socket using SslSocketOptions built from the SSL settings. The
 * session is kept in a field so that close, or a failed attempt, can disconnect it.
 */
package BrinoTra;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.net.Socket;

/**
 * Carries the session through an SSH tunnel: it logs in to SSHServer:SSHPort as SSHUser (SSHAuthMode
 * Password with SSHPassword, or Public_Key with the private key file SSHClientCert and its
 * SSHClientCertPassword), checks the host key against SSHServerFingerPrint when one is given, and
 * forwards a local port to the server, with TLS inside when UseSSL is on.
 */
public class SshSocketTransport extends SocketTransport {
    private final ProviderLogger logger;
    /**
     * Session of the latest connect call; each call replaces it.
     */
    private Session ssh;

    public SshSocketTransport(String server, int port, ConnectionSettings settings, ProviderLogger logger) {
        super(server, port, settings);
        this.logger = logger;
    }

    @Override
    protected Socket connect(String host, int port) throws IOException {
        try {
            JSch jsch = new JSch();
            // Only Public_Key adds a key identity; the password is set below in either mode.
            if (Util.equalsIgnoreCase(settings.getProperty("SSHAuthMode"), "Public_Key")) {
                jsch.addIdentity(settings.getProperty("SSHClientCert"), settings.getProperty("SSHClientCertPassword"));
            }
            ssh = jsch.getSession(settings.getProperty("SSHUser"), settings.getProperty("SSHServer"),
                    Util.parseInt(settings.getProperty("SSHPort"), 22));
            ssh.setPassword(settings.getProperty("SSHPassword"));
            // JSch's own known-hosts check is off. The only host-key check is the fingerprint
            // comparison after connecting, which comes before any port is forwarded.
            ssh.setConfig("StrictHostKeyChecking", "no");
            ssh.connect(getTimeout());
            String expected = settings.getProperty("SSHServerFingerPrint");
            String actual = ssh.getHostKey().getFingerPrint(jsch);
            if (!Util.isNullOrEmpty(expected) && !expected.trim().equalsIgnoreCase(actual)) {
                throw new IOException("The SSH server's fingerprint " + actual + " does not match SSHServerFingerPrint.");
            }
            // Local port 0 lets JSch pick a free port and return it.
            int local = ssh.setPortForwardingL("localhost", 0, host, port);
            log.log(3, "Tunnel localhost:" + local + " to " + host + ":" + port + " through " + settings.getProperty("SSHServer"));
            Socket socket = super.connect("localhost", local);
            if (!Util.parseBoolean(settings.getProperty("UseSSL"), false)) {
                return socket;
            }
            ConnectionProperties tls = new ConnectionProperties();
            for (String name : new String[]{"SSLServerCert", "SSLClientCert", "SSLClientCertType", "SSLClientCertPassword"}) {
                tls.set(name, settings.getProperty(name));
            }
            SslSocketOptions options = new SslSocketOptions(host, port);
            options.configure(tls);
            // The TLS layer wraps the forwarded socket but names the remote host and port;
            // autoClose closes the tunnel socket along with it.
            javax.net.ssl.SSLSocket ssl = (javax.net.ssl.SSLSocket) options.getSocketFactory().createSocket(socket, host, port, true);
            ssl.startHandshake();
            return ssl;
        } catch (Exception ex) {
            if (ssh != null) {
                ssh.disconnect();
            }
            throw ex instanceof IOException ? (IOException) ex : new IOException(Util.getErrorMessage(ex), ex);
        }
    }

    @Override
    public void close() {
        super.close();
        if (ssh != null) {
            ssh.disconnect();
        }
    }
}

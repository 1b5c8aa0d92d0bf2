/*
 * Builds one SSLContext from connection properties and hands out its socket factory. configure
 * must run before getSocketFactory, because the context is set only there. Trust is built from a
 * certificate file and client keys from a key store file; when either property is empty, that side
 * is left to the defaults.
 */
package BrinoTra;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

/**
 * The TLS settings of a connection: SSLServerCert names a certificate file (PEM or DER) to trust
 * (the JDK's trusted certificates when unset); SSLClientCert a key store file (SSLClientCertType,
 * PKCS12 by default, with SSLClientCertPassword) holding the client's certificate.
 */
public class SslSocketOptions {
    private final String server;
    private final int port;
    private SSLContext context;

    public SslSocketOptions(String server, int port) {
        this.server = server;
        this.port = port;
    }

    public void configure(ConnectionProperties props) throws Exception {
        TrustManagerFactory tmf = null;
        KeyManagerFactory kmf = null;
        String serverCert = props.get("SSLServerCert");
        if (!Util.isNullOrEmpty(serverCert)) {
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store, so only the file's certificates are
            // trusted, not the JDK's.
            trust.load(null, null);
            try (InputStream in = new FileInputStream(serverCert)) {
                int i = 0;
                // Every certificate in the file is added, under the aliases server0, server1 and
                // so on.
                for (java.security.cert.Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                    trust.setCertificateEntry("server" + i++, c);
                }
            }
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
        }
        String clientCert = props.get("SSLClientCert");
        if (!Util.isNullOrEmpty(clientCert)) {
            // An unset password becomes an empty one, which is used both to open the store and to
            // unlock its keys.
            char[] password = Util.valueOrDefault(props.get("SSLClientCertPassword"), "").toCharArray();
            KeyStore keys = KeyStore.getInstance(Util.valueOrDefault(props.get("SSLClientCertType"), "PKCS12"));
            try (InputStream in = new FileInputStream(clientCert)) {
                keys.load(in, password);
            }
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
        }
        context = SSLContext.getInstance("TLS");
        // A null key or trust manager array makes SSLContext use its default for that side.
        context.init(kmf == null ? null : kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
    }

    public SSLSocketFactory getSocketFactory() {
        return context.getSocketFactory();
    }
}

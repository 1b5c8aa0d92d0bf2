package BrinoTra;

import org.apache.thrift.transport.TMemoryInputTransport;
import org.apache.thrift.transport.TTransportException;

import javax.net.ssl.HttpsURLConnection;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

/**
 * Thrift over HTTP(S): each message is POSTed to the URL and the reply body is read back. PLAIN
 * and LDAP send the user and password as Basic credentials.
 */
public class HttpTransport extends Transport {
    private final String url;
    private final ConnectionSettings settings;
    private final ConnectionProperties props;
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private SslSocketOptions ssl;
    private boolean open;

    public HttpTransport(String url, ConnectionSettings settings, ConnectionProperties props) {
        super(null);
        this.url = url;
        this.settings = settings;
        this.props = props;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void open() throws TTransportException {
        if (url.startsWith("https:")) {
            try {
                ssl = new SslSocketOptions(null, 0);
                ssl.configure(props);
            } catch (Exception ex) {
                throw new TransportException(Util.getErrorMessage(ex), ex);
            }
        }
        inner = new TMemoryInputTransport();
        open = true;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        request.write(buf, off, len);
    }

    @Override
    public void flush() throws TTransportException {
        byte[] body = request.toByteArray();
        request.reset();
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            if (http instanceof HttpsURLConnection) {
                ((HttpsURLConnection) http).setSSLSocketFactory(ssl.getSocketFactory());
            }
            int timeout = Util.parseInt(settings.getProperty("Timeout"), 60) * 1000;
            http.setConnectTimeout(timeout);
            http.setReadTimeout(timeout);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-thrift");
            http.setRequestProperty("Accept", "application/x-thrift");
            String scheme = settings.getOption("authscheme");
            if (Util.equalsIgnoreCase(scheme, "PLAIN") || Util.equalsIgnoreCase(scheme, "LDAP")) {
                String credentials = settings.getOption("user") + ":" + settings.getOption("password");
                http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(Util.toBytes(credentials)));
            }
            try (OutputStream out = http.getOutputStream()) {
                out.write(body);
            }
            if (http.getResponseCode() != 200) {
                throw new TransportException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage() + " from " + url, null);
            }
            try (InputStream in = http.getInputStream()) {
                inner = new TMemoryInputTransport(in.readAllBytes());
            }
        } catch (TransportException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new TransportException(Util.getErrorMessage(ex), ex);
        }
    }
}

package BrinoTra;

public class HttpTransport extends Transport {
    public HttpTransport(String url, ConnectionSettings settings, ConnectionProperties props) {
        super(null);
        throw new UnsupportedOperationException("HTTP transport, SSL, and the file-upload batch path");
    }
}

package BrinoTra;

public class SslSocketOptions {
    public SslSocketOptions(String server, int port) {
        throw new UnsupportedOperationException("HTTP transport, SSL, and the file-upload batch path");
    }

    public void configure(ConnectionProperties props) throws Exception {
        throw new UnsupportedOperationException("HTTP transport, SSL, and the file-upload batch path");
    }
}

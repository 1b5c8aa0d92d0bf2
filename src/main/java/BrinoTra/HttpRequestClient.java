package BrinoTra;

public class HttpRequestClient {
    public HttpRequestClient(HttpRequestSettings settings, boolean keepAlive) {
        throw new UnsupportedOperationException("HTTP transport, SSL, and the file-upload batch path");
    }

    public void setBody(String body) {
        throw new UnsupportedOperationException("HTTP transport, SSL, and the file-upload batch path");
    }

    public void addFormField(String name, String value) {
        throw new UnsupportedOperationException("HTTP transport, SSL, and the file-upload batch path");
    }

    public void addFile(String name, String path) {
        throw new UnsupportedOperationException("HTTP transport, SSL, and the file-upload batch path");
    }

    public String execute() throws ProviderException {
        throw new UnsupportedOperationException("HTTP transport, SSL, and the file-upload batch path");
    }

    public String executeMultipart() throws ProviderException {
        throw new UnsupportedOperationException("HTTP transport, SSL, and the file-upload batch path");
    }
}

package BrinoTra;

public class HttpRequestSettings {
    public void setPoolKey(String poolKey) {
        throw new UnsupportedOperationException("HTTP transport, SSL, and the file-upload batch path");
    }

    public void setHttpVersion(String version) {
        throw new UnsupportedOperationException("HTTP transport, SSL, and the file-upload batch path");
    }

    public void setUrl(String url) {
        throw new UnsupportedOperationException("HTTP transport, SSL, and the file-upload batch path");
    }

    public void setAuthorization(String authorization) {
        throw new UnsupportedOperationException("HTTP transport, SSL, and the file-upload batch path");
    }

    public void setContentType(String contentType) {
        throw new UnsupportedOperationException("HTTP transport, SSL, and the file-upload batch path");
    }

    public void setAccept(String accept) {
        throw new UnsupportedOperationException("HTTP transport, SSL, and the file-upload batch path");
    }

    public void addHeader(String name, String value) {
        throw new UnsupportedOperationException("HTTP transport, SSL, and the file-upload batch path");
    }

    public void setLogger(ProviderLogger logger) {
        throw new UnsupportedOperationException("HTTP transport, SSL, and the file-upload batch path");
    }
}

package BrinoTra;

public final class RetrySettings {
    private RetrySettings() {
    }

    public static int getRetryCount(ConnectionProperties props) {
        throw new UnsupportedOperationException("HTTP transport, SSL, and the file-upload batch path");
    }

    public static int getRetryInterval(ConnectionProperties props) {
        throw new UnsupportedOperationException("HTTP transport, SSL, and the file-upload batch path");
    }
}

package BrinoTra;

/**
 * How often and how far apart a recoverable HTTP request is tried again: RetryCount (default 3)
 * and RetryInterval in milliseconds (default 1000).
 */
public final class RetrySettings {
    private RetrySettings() {
    }

    public static int getRetryCount(ConnectionProperties props) {
        return Util.parseInt(props.get("RetryCount"), 3);
    }

    public static int getRetryInterval(ConnectionProperties props) {
        return Util.parseInt(props.get("RetryInterval"), 1000);
    }
}

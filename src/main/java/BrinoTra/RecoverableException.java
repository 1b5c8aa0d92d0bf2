package BrinoTra;

/**
 * A failure after which the call may be tried again: the session can be reopened, or the request
 * sent again after getRetryAfter() milliseconds.
 */
public class RecoverableException extends ProviderException {
    private final String detail;
    private final int retryAfter;

    public RecoverableException(String message) {
        this(message, null, 0);
    }

    public RecoverableException(String message, String detail, int retryAfter) {
        super("Recoverable", message);
        this.detail = detail;
        this.retryAfter = retryAfter;
    }

    public String getDetail() {
        return detail;
    }

    public int getRetryAfter() {
        return retryAfter;
    }
}

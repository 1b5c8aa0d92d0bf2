/*
 * A checked exception that carries a short code string, such as "QueryGenerator", besides its
 * message and optional cause.
 */
package BrinoTra;

public class ProviderException extends Exception {
    private final String code;

    public ProviderException(String code, String message) {
        super(message);
        this.code = code;
    }

    public ProviderException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}

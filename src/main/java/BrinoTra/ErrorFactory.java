/*
 * Builds a ProviderException with the given code and a message that MessageFormatter fills from
 * args.
 */
package BrinoTra;

public final class ErrorFactory {
    private ErrorFactory() {
    }

    public static ProviderException create(String code, String message, Object[] args) {
        return new ProviderException(code, MessageFormatter.format(message, args));
    }
}

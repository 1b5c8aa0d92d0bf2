package BrinoTra;

/**
 * The first exchange on a new transport failed: the SASL negotiation was refused, or the reply was
 * not Thrift.
 */
public class ProtocolFailureException extends TransportException {
    public ProtocolFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}

package BrinoTra;

import org.apache.thrift.transport.TTransportException;

/**
 * The connection to the server was lost or could not be used.
 */
public class TransportException extends TTransportException {
    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }
}

package BrinoTra;

import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;
import java.util.Map;

/**
 * A SASL mechanism that SaslTransport negotiates with the server.
 */
public abstract class SaslMechanism {
    public abstract SaslClient createClient(String server, Map<String, String> props) throws SaslException;
}

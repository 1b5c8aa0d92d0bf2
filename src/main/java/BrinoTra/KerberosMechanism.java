package BrinoTra;

import javax.security.sasl.SaslClient;
import java.util.Map;

public class KerberosMechanism extends SaslMechanism {
    public KerberosMechanism(ConnectionProperties props) {
        throw new UnsupportedOperationException("Kerberos authentication");
    }

    public void setClientMode(boolean clientMode) {
        throw new UnsupportedOperationException("Kerberos authentication");
    }

    @Override
    public SaslClient createClient(String server, Map<String, String> props) {
        throw new UnsupportedOperationException("Kerberos authentication");
    }
}

package BrinoTra;

/**
 * SASL GSSAPI through the JDK's GSS-API (UseJGSS); it logs in as KerberosMechanism does.
 */
public class JgssMechanism extends KerberosMechanism {
    public JgssMechanism(ConnectionProperties props) {
        super(props);
    }
}

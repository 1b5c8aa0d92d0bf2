/*
 * Creates a JDK SASL client for the PLAIN mechanism under the protocol name "hive". The client's
 * name and password callbacks are answered from the user and password given at construction.
 */
package BrinoTra;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;
import java.util.Map;

/**
 * SASL PLAIN: the user and password sent in the clear.
 */
public class PlainMechanism extends SaslMechanism {
    private final String user;
    private final String password;

    public PlainMechanism(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    public SaslClient createClient(String server, Map<String, String> props) throws SaslException {
        // No authorization id is passed; the handler runs when the SASL client asks for
        // credentials.
        return Sasl.createSaslClient(new String[]{"PLAIN"}, null, "hive", server, props, callbacks -> {
            // Callbacks other than name and password are left unanswered. A new password char
            // array is made for each request.
            for (Callback cb : callbacks) {
                if (cb instanceof NameCallback) {
                    ((NameCallback) cb).setName(user);
                } else if (cb instanceof PasswordCallback) {
                    ((PasswordCallback) cb).setPassword(password.toCharArray());
                }
            }
        });
    }
}

/*
 * Authenticates to the server with SASL GSSAPI: createClient logs in through JAAS, obtains a GSS
 * credential inside that login's Subject and passes it to the JDK's SASL GSSAPI client. Each
 * createClient call makes a new login and credential, and nothing is kept between calls. The
 * service principal is split into the protocol and host names that Sasl.createSaslClient expects.
 */
package BrinoTra;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

/**
 * SASL GSSAPI (Kerberos) on the JDK's GSS-API. The client logs in as KerberosPrincipal from the
 * keytab file KerberosKeytab, or with KerberosPassword, and asks for a ticket to the service
 * principal KerberosSPN (default hive/<server>). The KDC comes from the JDK's Kerberos
 * configuration (java.security.krb5.conf).
 */
public class KerberosMechanism extends SaslMechanism {
    protected final ConnectionProperties props;
    private boolean clientMode;

    public KerberosMechanism(ConnectionProperties props) {
        this.props = props;
    }

    public void setClientMode(boolean clientMode) {
        this.clientMode = clientMode;
    }

    @Override
    public SaslClient createClient(String server, Map<String, String> saslProps) throws SaslException {
        // The principal is split at its first '/' and first '@'. For example, "svc/host1@R1" gives
        // protocol "svc" and server name "host1". Without an '@', the server name runs to the end
        // of the string.
        String spn = Util.valueOrDefault(props.get("KerberosSPN"), "hive/" + server);
        int slash = spn.indexOf('/');
        int at = spn.indexOf('@');
        try {
            Subject subject = login();
            // The credential is created under Subject.doAs, so that GSS-API can draw on the
            // Kerberos tickets that login() just placed in the Subject. It is created for
            // initiating only.
            GSSCredential credential = Subject.doAs(subject, (PrivilegedExceptionAction<GSSCredential>) () ->
                    GSSManager.getInstance().createCredential(null, GSSCredential.DEFAULT_LIFETIME,
                            new Oid("1.2.840.113554.1.2.2"), GSSCredential.INITIATE_ONLY));
            // The caller's map is copied, so adding the credential leaves that map unchanged.
            Map<String, Object> p = new HashMap<String, Object>(saslProps);
            p.put(Sasl.CREDENTIALS, credential);
            return Sasl.createSaslClient(new String[]{"GSSAPI"}, null, spn.substring(0, slash),
                    spn.substring(slash + 1, at < 0 ? spn.length() : at), p, null);
        } catch (Exception ex) {
            // Every failure ends up here as a SaslException that keeps its cause: a login refusal,
            // a credential error, or a malformed principal.
            throw new SaslException("Kerberos login failed: " + Util.getErrorMessage(ex), ex);
        }
    }

    /**
     * The JAAS configuration is built in code with one REQUIRED Krb5LoginModule entry, so no login
     * configuration file is read. With a keytab, the module must not prompt. Without one, it asks
     * the callback handler for a name and password, and a missing KerberosPassword is sent as an
     * empty password.
     */
    private Subject login() throws Exception {
        Map<String, String> options = new HashMap<String, String>();
        options.put("principal", props.get("KerberosPrincipal"));
        options.put("refreshKrb5Config", "true");
        String keytab = props.get("KerberosKeytab");
        if (!Util.isNullOrEmpty(keytab)) {
            options.put("useKeyTab", "true");
            options.put("keyTab", keytab);
            options.put("doNotPrompt", "true");
        }
        AppConfigurationEntry entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
        LoginContext login = new LoginContext("Kerberos", null, callbacks -> {
            for (Callback cb : callbacks) {
                if (cb instanceof NameCallback) {
                    ((NameCallback) cb).setName(props.get("KerberosPrincipal"));
                } else if (cb instanceof PasswordCallback) {
                    ((PasswordCallback) cb).setPassword(Util.valueOrDefault(props.get("KerberosPassword"), "").toCharArray());
                }
            }
        }, new Configuration() {
            // The same entry is returned for any application name asked for.
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[]{entry};
            }
        });
        // getSubject holds the tickets only after login() has succeeded.
        login.login();
        return login.getSubject();
    }
}

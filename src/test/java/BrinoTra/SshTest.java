/*
 * Runs an Apache SSHD server on a random port and reaches the HiveStubServer through an SSH
 * tunnel. The tunnel is opened once by password with a checked host-key fingerprint and once by an
 * encrypted private key. A wrong fingerprint or a TLS request must fail, and afterwards no SSH or
 * Hive session may stay open.
 */
package BrinoTra;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.PublicKey;

import static org.junit.jupiter.api.Assertions.*;

class SshTest {

    @Test
    void tunnelByPasswordOrKeyAndCheckedFingerprint(@TempDir File dir) throws Exception {
        KeyPair client = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        // The private key file is encrypted with the passphrase later given as
        // SSHClientCertPassword.
        client.writePrivateKey(dir + "/id_rsa", "keypass".getBytes());
        ByteArrayOutputStream pub = new ByteArrayOutputStream();
        client.writePublicKey(pub, "client");
        // The OpenSSH-format public key is parsed back so the key authenticator can compare it
        // with the key a client offers.
        PublicKey allowed = AuthorizedKeyEntry.parseAuthorizedKeyEntry(pub.toString().trim()).resolvePublicKey(null, PublicKeyEntryResolver.IGNORING);

        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(dir, "host.ser").toPath()));
        sshd.setPasswordAuthenticator((user, password, session) -> user.equals("tunnel") && password.equals("pw"));
        sshd.setPublickeyAuthenticator((user, key, session) -> user.equals("tunnel") && KeyUtils.compareKeys(allowed, key));
        // Port forwarding must be allowed or the tunnel to the Hive port cannot open.
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        String fingerprint = KeyUtils.getFingerPrint(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
        try (StubFixture stub = new StubFixture()) {
            String[] ssh = {"UseSSH", "true", "SSHServer", "localhost", "SSHPort", String.valueOf(sshd.getPort()), "SSHUser", "tunnel"};
            HiveDatabaseConnection byPassword = stub.connect(concat(ssh, "SSHAuthMode", "Password", "SSHPassword", "pw",
                    "SSHServerFingerPrint", fingerprint));
            assertEquals(java.util.List.of("3"), StatementTest.rows(byPassword, "SELECT 1 + 2"));
            byPassword.disconnect();
            HiveDatabaseConnection byKey = stub.connect(concat(ssh, "SSHAuthMode", "Public_Key", "SSHClientCert", dir + "/id_rsa",
                    "SSHClientCertPassword", "keypass"));
            byKey.ping();
            byKey.disconnect();
            Exception e = assertThrows(ProviderException.class, () -> stub.connect(concat(ssh, "SSHAuthMode", "Password",
                    "SSHPassword", "pw", "SSHServerFingerPrint", "SHA256:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA")));
            assertTrue(e.getMessage().contains("fingerprint"), e.getMessage());
            // The server was started without a keystore, so its port speaks no TLS and UseSSL
            // makes the connection fail.
            assertThrows(ProviderException.class, () -> stub.connect(concat(ssh, "SSHAuthMode", "Password", "SSHPassword", "pw", "UseSSL", "true")));
            // SSH sessions close asynchronously, so this polls up to 50 × 100 ms, about five
            // seconds, before counting them.
            for (int i = 0; i < 50 && !sshd.getActiveSessions().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(0, sshd.getActiveSessions().size());
            assertEquals(0, stub.server.sessionCount());
        } finally {
            sshd.stop();
        }
    }

    /**
     * Returns a new array with b appended after a; e.g. 8 SSH settings plus 6 more give 14.
     */
    static String[] concat(String[] a, String... b) {
        String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}

/*
 * Runs an embedded KDC on a free TCP port, points the JVM at the krb5.conf in its work directory,
 * and creates a service principal for the server. It also creates two client principals, one
 * exported to a keytab and one with a password. Connections then log in by keytab with auth-conf
 * protection and by password with UseJGSS. A wrong password must fail with a message containing
 * Kerberos login failed.
 */
package BrinoTra;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

class KerberosTest {

    @Test
    void gssapiWithAndWithoutJgss(@TempDir File dir) throws Exception {
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm("EXAMPLE.COM");
        // UDP is off, so the KDC serves only the chosen TCP port.
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(DiscoveryTest.freePort());
        kdc.init();
        kdc.start();
        // Set before any connection logs in.
        System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());
        File service = new File(dir, "hive.keytab");
        File client = new File(dir, "bob.keytab");
        kdc.createAndExportPrincipals(service, "hive/localhost");
        kdc.createAndExportPrincipals(client, "bob");
        kdc.createPrincipal("alice", "alice-pw");
        try (StubFixture stub = new StubFixture("principal=hive/localhost@EXAMPLE.COM", "keytab=" + service)) {
            HiveDatabaseConnection byKeytab = stub.connect("AuthScheme", "KERBEROS", "KerberosPrincipal", "bob@EXAMPLE.COM",
                    "KerberosKeytab", client.getPath(), "saslQop", "auth-conf");
            assertEquals(java.util.List.of("3"), StatementTest.rows(byKeytab, "SELECT 1 + 2"));
            byKeytab.disconnect();
            HiveDatabaseConnection byPassword = stub.connect("AuthScheme", "KERBEROS", "UseJGSS", "true",
                    "KerberosPrincipal", "alice@EXAMPLE.COM", "KerberosPassword", "alice-pw");
            byPassword.ping();
            byPassword.disconnect();
            Exception e = assertThrows(ProviderException.class, () -> stub.connect("AuthScheme", "KERBEROS",
                    "KerberosPrincipal", "alice@EXAMPLE.COM", "KerberosPassword", "wrong"));
            // The message is passed as well, so a failing assert shows it.
            assertTrue(e.getMessage().contains("Kerberos login failed"), e.getMessage());
        } finally {
            kdc.stop();
        }
    }
}

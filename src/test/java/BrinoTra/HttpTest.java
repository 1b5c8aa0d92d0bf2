/*
 * Tests HTTP transport, TLS over both HTTP and binary transports, and batches sent through the
 * upload API. Setup makes two self-signed localhost key pairs with the JDK's keytool and exports
 * their certificates as PEM files. It then starts one TLS-enabled stub with an HTTP port, shared
 * by every test except the plain-HTTP one. overHttps points a connection at that port with the
 * matching certificate and credentials, then applies extra name/value pairs.
 */
package BrinoTra;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.net.ssl.HttpsURLConnection;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class HttpTest {
    static File dir;
    static StubFixture https;

    /**
     * Runs keytool from the running JVM's java.home, so no PATH lookup is needed; a non-zero exit
     * fails setup.
     */
    static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    // Self-signed certificates for localhost: the stand-in's key store and PEM, and another PEM.
    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("stubtls").toFile();
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", dir + "/stub.p12", "-storetype", "PKCS12", "-storepass", "secret1");
        keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", dir + "/stub.p12", "-storepass", "secret1", "-file", dir + "/stub.pem");
        // A second key with the same subject name, used only to show that pinning the wrong
        // certificate fails.
        keytool("-genkeypair", "-alias", "other", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-keystore", dir + "/other.p12", "-storetype", "PKCS12", "-storepass", "secret1");
        keytool("-exportcert", "-rfc", "-alias", "other", "-keystore", dir + "/other.p12", "-storepass", "secret1", "-file", dir + "/other.pem");
        // The upload requests trust the JVM's default certificates: here, the stand-in's.
        ConnectionProperties trust = new ConnectionProperties();
        trust.set("SSLServerCert", dir + "/stub.pem");
        SslSocketOptions options = new SslSocketOptions(null, 0);
        options.configure(trust);
        HttpsURLConnection.setDefaultSSLSocketFactory(options.getSocketFactory());
        // httpPort=0 leaves the choice of port to the server; tests read it back through
        // getHttpPort.
        https = new StubFixture("httpPort=0", "keystore=" + dir + "/stub.p12", "keystorePassword=secret1", "user=token", "password=dapi123");
        https.h2("CREATE SCHEMA shop", "CREATE TABLE shop.items (id INT PRIMARY KEY, name VARCHAR(20))");
    }

    @AfterAll
    static void stop() throws Exception {
        https.close();
    }

    HiveDatabaseConnection overHttps(String... pairs) throws Exception {
        ConnectionProperties p = https.props("server", "localhost:" + https.server.getHttpPort(), "TransportMode", "HTTP", "UseSSL", "true",
                "SSLServerCert", dir + "/stub.pem", "user", "token", "password", "dapi123", "RetryInterval", "10");
        // Pairs are name then value and are set after the defaults, so they override them; an odd
        // count throws.
        for (int i = 0; i < pairs.length; i += 2) {
            p.set(pairs[i], pairs[i + 1]);
        }
        HiveDatabaseConnection c = new HiveDatabaseConnection(p);
        c.connect();
        return c;
    }

    @Test
    void plainHttpConnectAndQuery() throws Exception {
        try (StubFixture stub = new StubFixture("httpPort=0", "user=u", "password=p")) {
            HiveDatabaseConnection c = stub.connect("TransportMode", "HTTP", "port", String.valueOf(stub.server.getHttpPort()),
                    "HTTPPath", "/cliservice", "user", "u", "password", "p");
            // The bound 2 must be added to 40 on the server, giving 42.
            assertEquals(List.of("42"), StatementTest.rows(c, "SELECT 40 + ?", 2));
            c.disconnect();
            assertThrows(ProviderException.class, () -> stub.connect("TransportMode", "HTTP", "port",
                    String.valueOf(stub.server.getHttpPort()), "user", "u", "password", "wrong"));
        }
    }

    @Test
    void tlsOverHttpAndBinary() throws Exception {
        HiveDatabaseConnection c = overHttps();
        c.ping();
        c.disconnect();
        // No TransportMode is set, so the same stub is reached over its binary port, still with
        // TLS.
        HiveDatabaseConnection binary = https.connect("UseSSL", "true", "SSLServerCert", dir + "/stub.pem", "user", "token", "password", "dapi123");
        binary.ping();
        binary.disconnect();
        // The server presents the first key's certificate, so pinning other.pem must make connect
        // fail.
        assertThrows(ProviderException.class, () -> https.connect("UseSSL", "true", "SSLServerCert", dir + "/other.pem",
                "user", "token", "password", "dapi123"));
    }

    static int tempFiles() {
        String[] names = new File(Util.getTempDirectory()).list((d, n) -> n.startsWith("tempUploadFile"));
        // list returns null when the directory cannot be read, and that counts as zero files.
        return names == null ? 0 : names.length;
    }

    @Test
    void uploadBatchLoadsRowsAndRetriesBusyPuts() throws Exception {
        int before = tempFiles();
        HiveDatabaseConnection c = overHttps("UseDatabricksUploadApi", "true");
        // One PUT is answered as busy. The counter reads 0 afterwards and all three rows still
        // load, so the busy answer was used up and the upload carried on.
        https.server.options.put("busyPuts", "1");
        for (int i = 1; i <= 3; i++) {
            BatchTest.add(c, "INSERT INTO shop.items (id, name) VALUES (?, ?)", i, "n'" + i);
        }
        assertArrayEquals(new int[]{1, 1, 1}, c.executeBatch());
        assertEquals("0", https.server.options.get("busyPuts"));
        assertEquals(List.of("1|n'1", "2|n'2", "3|n'3"), StatementTest.rows(c, "SELECT id, name FROM shop.items WHERE id < 10 ORDER BY id"));
        // Local temporary upload files are gone after the batch, and the server holds one file for
        // it.
        assertEquals(before, tempFiles());
        assertEquals(1, https.server.getFiles().size());
        c.clearBatch();
        BatchTest.add(c, "INSERT INTO shop.items (id, name) VALUES (?, ?)", 20, "new");
        BatchTest.add(c, "INSERT INTO shop.items (id, name) VALUES (?, ?)", 1, "duplicate");
        // The duplicate id makes the whole batch report 0: row 20 is not stored and the server's
        // file count stays at 1.
        assertArrayEquals(new int[]{0, 0}, c.executeBatch());
        assertEquals(List.of(), StatementTest.rows(c, "SELECT id FROM shop.items WHERE id = 20"));
        assertEquals(1, https.server.getFiles().size());
        assertEquals(before, tempFiles());
    }
}

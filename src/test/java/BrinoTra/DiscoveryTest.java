/*
 * Tests how a connection finds its server. An in-process ZooKeeper is started, and under each
 * namespace a child node names the server either in its node name or as host and port properties
 * in its data. A connection with UseZooKeeperDiscovery must then rewrite its port property and set
 * HasDiscoveryFromZooKeeper. Further tests cover an unreachable ZooKeeper and the order of
 * FailoverHosts.
 */
package BrinoTra;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.ServerSocket;

import static org.junit.jupiter.api.Assertions.*;

class DiscoveryTest {

    static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port, which is released on close so the tests
        // can expect it to be unused.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void create(ZooKeeper zk, String path, String data) throws Exception {
        zk.create(path, data == null ? null : data.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }

    @Test
    void serversAreDiscoveredFromZooKeeper(@TempDir File dir) throws Exception {
        // Ephemeral client port with at most 20 client connections; the temporary directory holds
        // both snapshots and logs.
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(0, 20);
        factory.startup(new ZooKeeperServer(dir, dir, 2000));
        int zkPort = factory.getLocalPort();
        try (StubFixture stub = new StubFixture(); ZooKeeper zk = new ZooKeeper("localhost:" + zkPort, 5000, e -> { })) {
            int port = stub.server.getPort();
            create(zk, "/byname", null);
            create(zk, "/byname/serverUri=localhost:" + port + ";version=3.1.3;sequence=0000000001", null);
            create(zk, "/bydata", null);
            // The host is given in upper case, and discovery still connects.
            create(zk, "/bydata/server-0000000001", "hive.server2.thrift.bind.host=LOCALHOST;hive.server2.thrift.port=" + port);
            create(zk, "/empty", null);
            // Neither the node name nor its data names a server.
            create(zk, "/empty/server-0000000001", "nothing=here");
            for (String namespace : new String[]{"byname", "bydata"}) {
                ConnectionProperties p = stub.props("port", String.valueOf(zkPort), "UseZooKeeperDiscovery", "true",
                        "ZooKeeperNamespace", namespace, "FailoverHosts", "localhost:" + zkPort);
                HiveDatabaseConnection c = new HiveDatabaseConnection(p);
                c.connect();
                assertEquals(String.valueOf(port), p.get("port"));
                assertEquals("true", p.get("HasDiscoveryFromZooKeeper"));
                c.disconnect();
                // p already holds the server port from the previous discovery, so connecting still
                // succeeds after switching to the empty namespace.
                p.set("ZooKeeperNamespace", "empty");
                c.connect();
                c.ping();
                c.disconnect();
            }
            // Same empty namespace, but port is still the ZooKeeper port, so there is no server to
            // fall back on and connect fails.
            HiveDatabaseConnection none = new HiveDatabaseConnection(stub.props("port", String.valueOf(zkPort),
                    "UseZooKeeperDiscovery", "true", "ZooKeeperNamespace", "empty", "FailoverHosts", "localhost:" + zkPort, "Timeout", "2"));
            assertThrows(ProviderException.class, none::connect);
        } finally {
            factory.shutdown();
        }
    }

    @Test
    void unreachableZooKeeperTimesOut() throws Exception {
        ConnectionProperties p = new ConnectionProperties();
        String port = String.valueOf(freePort());
        for (String[] kv : new String[][]{{"port", port}, {"FailoverHosts", "localhost:" + port}, {"UseZooKeeperDiscovery", "true"},
                {"ZooKeeperNamespace", "hiveserver2"}, {"ZooKeeperTimeout", "1"}}) {
            p.set(kv[0], kv[1]);
        }
        // Nothing listens on the freed port, so ZooKeeperTimeout bounds the wait, and the exact
        // message is checked.
        Exception e = assertThrows(ProviderException.class, new HiveDatabaseConnection(p)::connect);
        assertEquals("Timeout: Failed to connect ZooKeeper", e.getMessage());
    }

    @Test
    void failoverHostsAreTriedInOrder() throws Exception {
        int primaryPort = freePort();
        try (StubFixture second = new StubFixture()) {
            // Nothing listens on the primary port, so the session lands on the FailoverHosts
            // entry.
            HiveDatabaseConnection c = second.connect("port", String.valueOf(primaryPort), "FailoverHosts", "localhost:" + second.server.getPort());
            c.ping();
            assertEquals(1, second.server.sessionCount());
            c.disconnect();
            try (StubFixture primary = new StubFixture("port=" + primaryPort)) {
                c.connect();
                assertEquals(1, primary.server.sessionCount());
                // With the primary up it is chosen first, and the earlier disconnect left no
                // session on the second server.
                assertEquals(0, second.server.sessionCount());
                c.disconnect();
            }
            // The primary is closed again, so the connection falls back to the second host.
            c.connect();
            assertEquals(1, second.server.sessionCount());
            c.disconnect();
        }
    }
}

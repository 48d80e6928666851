/*
 * Each test begins with every database on the single server and on all three cluster masters
 * flushed. It then builds the storage the way the host does, through SessionStorageServiceImpl,
 * with the cluster flag set in the shared runtime service. Sessions are keyed as CFID_CFTOKEN. A
 * maximum inactive interval of -1 seconds marks a session as already timed out, so the next
 * cleanUp expires it while 60-second sessions remain.
 */
package coldfusion.session.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.SessionScope;
import coldfusion.server.ServiceFactory;
import coldfusion.session.NodeDiscoveryManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Runs against Redis on 127.0.0.1:6379 and the three-master cluster on 127.0.0.1:7000-7002 that
 * run-tests.sh starts.
 */
class RedisSessionStorageTest {

    /**
     * Cluster hosts are given as a comma-separated host:port list; the port argument 7000 is
     * passed alongside it.
     */
    private static final String CLUSTER_HOSTS = "127.0.0.1:7000,127.0.0.1:7001,127.0.0.1:7002";
    private static final String OTHER_NODE = "other-node";

    private final SessionStorageServiceImpl service = new SessionStorageServiceImpl();

    @BeforeEach
    void emptyRedis() {
        // Flushing all four servers keeps any test from seeing another test's keys; if one of them
        // is not running, the Jedis connection fails and every test errors out.
        for (int port : new int[] {6379, 7000, 7001, 7002}) {
            try (Jedis jedis = new Jedis("127.0.0.1", port)) {
                jedis.flushAll();
            }
        }
    }

    private RedisSessionStorage storage(boolean cluster) {
        // ServiceFactory hands out one static runtime service, so the cluster flag outlives each
        // test; setting it on every call keeps a cluster test from leaving later single-server
        // storages in cluster mode.
        ServiceFactory.getRuntimeService().setRedisSessionStorageCluster(cluster);
        // Passes no password, a 2000 ms timeout and a null libDir.
        return (RedisSessionStorage) service.getRedisSessionStorage(cluster ? CLUSTER_HOSTS : "127.0.0.1",
                cluster ? 7000 : 6379, null, 2000, null);
    }

    private static SessionScope session(String app, String cfid, String cftoken, int seconds) {
        SessionScope session = new SessionScope(app, seconds);
        session.put("cfid", cfid);
        session.put("cftoken", cftoken);
        return session;
    }

    private static void store(RedisSessionStorage storage, SessionScope session) throws IOException {
        // Builds the key from the session's own values, for example "1_2" for cfid 1 and cftoken
        // 2, so it matches the keys the tests later look up.
        storage.setSession(session.getAppName(), session.get("cfid") + "_" + session.get("cftoken"), session);
    }

    /**
     * Applications shop and blog under key 1_2, and shop under key 3_4.
     */
    private RedisSessionStorage storageWithThreeSessions() throws IOException {
        // Gives three sessions in total: two for shop and one for blog, with key 1_2 holding two
        // applications.
        RedisSessionStorage storage = storage(false);
        store(storage, session("shop", "1", "2", 60));
        store(storage, session("blog", "1", "2", 60));
        store(storage, session("shop", "3", "4", 60));
        return storage;
    }

    @Test
    void connectionTestAndClusterHostList() {
        service.testConnection("127.0.0.1", 6379, null, false, false, null);
        // Nothing listens on port 1; the JedisConnectionException reaches the caller unwrapped.
        assertThrows(JedisConnectionException.class, () -> service.testConnection("127.0.0.1", 1, null, false, false, null));

        service.testConnection("127.0.0.1:7000,127.0.0.1:7001", 7000, null, true, false, null);
        // Each rejected list has a single entry, an empty entry, a port above 65535, or an entry
        // with two colons.
        for (String hosts : new String[] {"127.0.0.1:7000", "a,,b", "a:70000,b", "h:1:2,b"}) {
            assertThrows(IllegalArgumentException.class, () -> service.testConnection(hosts, 7000, null, true, false, null), hosts);
        }
        // getRedisSessionStorage reports the same bad list as a RuntimeException wrapping the
        // IllegalArgumentException, unlike testConnection.
        ServiceFactory.getRuntimeService().setRedisSessionStorageCluster(true);
        RuntimeException e = assertThrows(RuntimeException.class, () -> service.getRedisSessionStorage("a,,b", 7000, null, 2000, null));
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
    }

    @Test
    void storeReadCheckAndRemove() throws IOException {
        RedisSessionStorage storage = storage(false);
        SessionScope shop = session("shop", "1", "2", 60);
        shop.put("user", "ann");
        store(storage, shop);
        store(storage, session("blog", "1", "2", 60));

        assertEquals("ann", storage.getSession("shop", "1_2").get("user"));
        assertEquals("blog", storage.getSession("blog", "1_2").getAppName());
        assertTrue(storage.sessionExists("1", "2"));

        // Removing shop leaves blog under 1_2, so the key still exists until its last application
        // is removed.
        storage.remove("1_2", "shop");
        assertNull(storage.getSession("shop", "1_2"));
        assertTrue(storage.sessionExists("1", "2"));
        storage.remove("1_2", "blog");
        assertFalse(storage.sessionExists("1", "2"));
        // An unknown key gives null rather than an exception.
        assertNull(storage.getSession("blog", "9_9"));
    }

    @Test
    void updateLastAccessSavesValuesAndNewExpiry() throws IOException {
        RedisSessionStorage storage = storage(false);
        // With -1 seconds this session would expire at cleanUp; updateLastAccess with a 60-second
        // session replaces that expiry, so nothing expires and the new cart value is read back.
        store(storage, session("shop", "1", "2", -1));
        SessionScope refreshed = session("shop", "1", "2", 60);
        refreshed.put("cart", "4");
        storage.updateLastAccess(refreshed);

        storage.cleanUp();
        assertEquals(0, storage.getExpiredSessionCount());
        assertEquals("4", storage.getSession("shop", "1_2").get("cart"));
    }

    @Test
    void countsAllAndPerApplicationAlsoAfterScriptFlush() throws IOException {
        RedisSessionStorage storage = storageWithThreeSessions();
        for (int round = 0; round < 2; round++) {
            assertEquals(3, storage.getSessionCount());
            assertEquals(3, storage.getActiveSessionCount(null));
            assertEquals(2, storage.getActiveSessionCount("shop"));
            assertEquals(1, storage.getActiveSessionCount("blog"));
            // The second round runs after the server's cached Lua scripts are flushed, so the
            // counts must still come out right without them.
            try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
                jedis.scriptFlush();
            }
        }
    }

    @Test
    void listsByKeyByApplicationCopyAndKeys() throws IOException {
        RedisSessionStorage storage = storageWithThreeSessions();

        Map<String, Object> apps = storage.getApplicationSessionMap("1_2");
        assertEquals(Set.of("shop", "blog"), apps.keySet());
        // getAppSessions keys are APP_CFID_CFTOKEN, such as shop_1_2 and shop_3_4.
        assertEquals(Set.of("shop_1_2", "shop_3_4"), storage.getAppSessions("shop").keySet());

        // Copying 1_2's map to 5_6 creates sessions for both shop and blog under 5_6, while 1_2
        // keeps its own.
        storage.setAppSession("5_6", storage.getApplicationSessionMap("1_2"));
        assertEquals("blog", storage.getSession("blog", "5_6").getAppName());
        assertTrue(storage.sessionExists("5", "6"));
        // The result holds exactly the three session keys and no other entries.
        assertEquals(Set.of("1_2", "3_4", "5_6"), storage.getSessionKeys());
    }

    @Test
    void cleanUpExpiresTimedOutSessionsAlsoAfterRestart() throws IOException {
        RedisSessionStorage storage = storage(false);
        store(storage, session("shop", "1", "2", -1));
        store(storage, session("shop", "3", "4", 60));
        storage.cleanUp();
        assertNull(storage.getSession("shop", "1_2"));
        assertFalse(storage.sessionExists("1", "2"));
        assertTrue(storage.sessionExists("3", "4"));
        assertEquals(1, storage.getExpiredSessionCount());
        // Clearing resets the count to zero, while the removed session stays removed.
        storage.clearExpiredSessionCount();
        assertEquals(0, storage.getExpiredSessionCount());

        store(storage, session("blog", "5", "6", -1));
        // A second storage built by the service finds the timeout entry that the first one stored,
        // because the stub node manager names the node after the machine's host name; its own
        // count starts at zero, so the 1 is session 5_6 alone.
        RedisSessionStorage restarted = storage(false);
        restarted.cleanUp();
        assertEquals(1, restarted.getExpiredSessionCount());
        assertFalse(restarted.sessionExists("5", "6"));
    }

    @Test
    void cleanUpHandlesAnotherNodesTimedOutEntriesOnce() throws IOException {
        // Sessions stored through this manager are recorded under the node "other-node".
        NodeDiscoveryManager other = new NodeDiscoveryManager() {
            @Override
            public Node getNode() {
                return new Node(OTHER_NODE);
            }
        };
        // The cleanup list names both this node and "other-node", so cleanUp handles the timeout
        // entries of both.
        NodeDiscoveryManager both = new NodeDiscoveryManager() {
            @Override
            public Iterator<String> getNodesForSessionCleanup() {
                return List.of(getNode().getName(), OTHER_NODE).iterator();
            }
        };
        store(new RedisSessionStorage(new RedisConfig("127.0.0.1", 6379, null), other), session("shop", "1", "2", -1));
        RedisSessionStorage storage = new RedisSessionStorage(new RedisConfig("127.0.0.1", 6379, null), both);

        storage.cleanUp();
        assertFalse(storage.sessionExists("1", "2"));
        assertEquals(1, storage.getExpiredSessionCount());
        // A second cleanUp finds nothing left, and the count stays at 1, showing the entry was
        // expired only once.
        storage.cleanUp();
        assertEquals(1, storage.getExpiredSessionCount());
    }

    @Test
    void unreadableEntriesThrowAreSkippedAndCleanedUp() throws IOException {
        RedisSessionStorage storage = storage(false);
        store(storage, session("shop", "1", "2", -1));
        store(storage, session("blog", "1", "2", 60));
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            // Overwrites shop's field in the hash at key 1_2 with bytes that do not deserialize,
            // leaving blog's field intact.
            jedis.hset("1_2", "shop", "not a session");
        }

        // Reading that entry directly throws IOException, but the two listing calls skip it
        // without error.
        assertThrows(IOException.class, () -> storage.getSession("shop", "1_2"));
        assertEquals(Set.of("blog"), storage.getApplicationSessionMap("1_2").keySet());
        assertTrue(storage.getAppSessions("shop").isEmpty());

        // cleanUp still expires the unreadable shop entry, which was stored with -1 seconds, and
        // counts it, while blog stays.
        storage.cleanUp();
        assertEquals(1, storage.getExpiredSessionCount());
        assertEquals(Set.of("blog"), storage.getApplicationSessionMap("1_2").keySet());
    }

    @Test
    void clusterStoresReadsCountsAndExpires() throws IOException {
        RedisSessionStorage storage = storage(true);
        for (int i = 1; i <= 4; i++) {
            store(storage, session("shop", "c" + i, "t" + i, 60));
        }
        // Four shop keys plus one timed-out blog session under c1_t1 make five sessions spread
        // over the cluster's masters.
        store(storage, session("blog", "c1", "t1", -1));
        assertEquals("c2", storage.getSession("shop", "c2_t2").get("cfid"));
        assertEquals(5, storage.getSessionCount());
        assertEquals(4, storage.getActiveSessionCount("shop"));

        // Only blog c1_t1 expires, leaving the four shop sessions as the whole active count.
        storage.cleanUp();
        assertEquals(1, storage.getExpiredSessionCount());
        assertNull(storage.getSession("blog", "c1_t1"));
        assertEquals(4, storage.getActiveSessionCount(null));
    }
}

/*
 * Builds Redis-backed session storage from host, port, password, timeout and runtime-wide SSL and
 * cluster settings. Each storage is paired with a newly started node discovery manager, while
 * connection checks go straight to a static test on the storage class.
 */
package coldfusion.session.external;

import coldfusion.osgi.services.SessionStorageService;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import coldfusion.session.NodeDiscoveryManager;

import java.io.IOException;

public class SessionStorageServiceImpl implements SessionStorageService {

    @Override
    public Object getRedisSessionStorage(String sessionStorageHost, int sessionStoragePort, String password,
                                      int sessionStorageTimeout, String libDir) {
        NodeDiscoveryManager dm = null;
        // If the discovery manager cannot be created, the error is printed and the storage still
        // gets built, with a null manager.
        try {
            dm = createNodeDiscoveryManager();
        } catch (Exception e) {
            e.printStackTrace();
        }

        RedisConfig redisConfig = new RedisConfig(sessionStorageHost, sessionStoragePort, libDir);
        // A null password leaves the config's password unset.
        if(null != password){
            redisConfig.setPassword(password);
        }
        redisConfig.setTimeout(sessionStorageTimeout);
        redisConfig.setSSL(ServiceFactory.getRuntimeService().getSessionStorageSSLEnabled());

        // Cluster mode comes from the runtime service, cast to its concrete class, not from a
        // parameter.
        boolean isCluster = ((RuntimeServiceImpl)ServiceFactory.getRuntimeService()).getRedisSessionStorageCluster();
        redisConfig.setCluster(isCluster);
        return new RedisSessionStorage(redisConfig, dm);
    }

    @Override
    public void testConnection(String host, int port, String password, boolean isCluster, boolean ssl, Object object) {
        RedisSessionStorage.testConnection(host, port, password, isCluster, ssl, null);
    }

    private static NodeDiscoveryManager createNodeDiscoveryManager() throws IOException {
        final NodeDiscoveryManager dm = new NodeDiscoveryManager();
        dm.startReceivingMessages();
        dm.startHeartBeat();
        // The hook shuts the manager down when the JVM exits, after messaging and heartbeats have
        // started.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                dm.shutdown();
            }
        }));
        return dm;
    }
}

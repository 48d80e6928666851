// Stand-in for the host server's SessionStorageService: the service the host calls to test a
// Redis connection and to build a session storage.
package coldfusion.osgi.services;

public interface SessionStorageService {

    Object getRedisSessionStorage(String sessionStorageHost, int sessionStoragePort, String password,
                                  int sessionStorageTimeout, String libDir);

    void testConnection(String host, int port, String password, boolean isCluster, boolean ssl, Object object);
}

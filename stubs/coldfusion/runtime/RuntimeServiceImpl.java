// Stand-in for the host server's RuntimeServiceImpl: the session storage settings, both off until
// the host sets them.
package coldfusion.runtime;

public class RuntimeServiceImpl {

    private boolean sessionStorageSSLEnabled = false;
    private boolean redisSessionStorageCluster = false;

    public boolean getSessionStorageSSLEnabled() {
        return sessionStorageSSLEnabled;
    }

    public void setSessionStorageSSLEnabled(boolean sessionStorageSSLEnabled) {
        this.sessionStorageSSLEnabled = sessionStorageSSLEnabled;
    }

    public boolean getRedisSessionStorageCluster() {
        return redisSessionStorageCluster;
    }

    public void setRedisSessionStorageCluster(boolean redisSessionStorageCluster) {
        this.redisSessionStorageCluster = redisSessionStorageCluster;
    }
}

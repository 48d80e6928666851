/*
 * Host and port are fixed at construction. Password, timeout, SSL and cluster mode are the only
 * settable values, and they start at null, Jedis's default timeout, false and false. The database
 * index and every pool getter return fixed library constants and have no setters.
 */
package coldfusion.session.external;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Protocol;

/**
 * Settings for RedisSessionStorage: the server (or comma-separated cluster hosts), credentials,
 * timeout in milliseconds, SSL and cluster mode, and the connection pool. The pool settings keep
 * Commons Pool's own defaults.
 */
public class RedisConfig {

    /**
     * Commons Pool's default prefix for the pool's JMX names.
     */
    public static final String jmxPrefix = GenericObjectPoolConfig.DEFAULT_JMX_NAME_PREFIX;

    private final String host;
    private final int port;
    private String password = null;
    private int timeout = Protocol.DEFAULT_TIMEOUT;
    private boolean ssl = false;
    private boolean cluster = false;

    /**
     * libDir is the host's library folder; no setting is read from it.
     */
    public RedisConfig(String host, int port, String libDir) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * There is no setter, so this is always Jedis's default database index.
     */
    public int getDatabase() {
        return Protocol.DEFAULT_DATABASE;
    }

    public boolean isSSL() {
        return ssl;
    }

    public void setSSL(boolean ssl) {
        this.ssl = ssl;
    }

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    public boolean isBlockWhenExhausted() {
        return GenericObjectPoolConfig.DEFAULT_BLOCK_WHEN_EXHAUSTED;
    }

    /**
     * Returns Commons Pool's default for testing a connection when it is borrowed from the pool.
     */
    public boolean isValidateConnection() {
        return GenericObjectPoolConfig.DEFAULT_TEST_ON_BORROW;
    }

    /**
     * Returns Commons Pool's default for testing a connection when it is returned to the pool, not
     * when it is borrowed.
     */
    public boolean isValidateConnectionOnCheckout() {
        return GenericObjectPoolConfig.DEFAULT_TEST_ON_RETURN;
    }

    /**
     * DEFAULT_MAX_WAIT is a Duration of -1 ms. Together with blocking when the pool is exhausted,
     * this means a borrow waits with no time limit.
     */
    public long getMaxwaitMillis() {
        return GenericObjectPoolConfig.DEFAULT_MAX_WAIT.toMillis();
    }

    /**
     * Commons Pool's defaults allow eight connections in total and at most eight idle, and keep no
     * minimum of idle ones.
     */
    public int getMaxConnections() {
        return GenericObjectPoolConfig.DEFAULT_MAX_TOTAL;
    }

    public int getMaxIdle() {
        return GenericObjectPoolConfig.DEFAULT_MAX_IDLE;
    }

    public int getMinIdle() {
        return GenericObjectPoolConfig.DEFAULT_MIN_IDLE;
    }

    public boolean isJmxEnabled() {
        return GenericObjectPoolConfig.DEFAULT_JMX_ENABLE;
    }
}

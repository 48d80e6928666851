package coldfusion.session.external;

import coldfusion.log.CFLogs;
import coldfusion.monitor.memory.SessionMemoryMonitor;
import coldfusion.runtime.SessionKeyObject;
import coldfusion.runtime.SessionScope;
import coldfusion.runtime.session.AbstractSessionStorage;
import coldfusion.runtime.session.SessionEndEventInvoker;
import coldfusion.runtime.session.external.SessionMetadata;
import coldfusion.runtime.session.external.SessionSerializer;
import coldfusion.server.SerializationFilterManager;
import coldfusion.session.NodeDiscoveryManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.commands.JedisCommands;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * Session storage backed by either one Redis server through a JedisPool or a Redis cluster through
 * JedisCluster. Exactly one of the two is set, chosen by the config.
 */
public class RedisSessionStorage extends AbstractSessionStorage {

    /**
     * Redis layout: the hash at <cfid_cftoken> maps each app name to its serialized session.
     * cf:sessions:metadata:<key> maps the app name to metadata. The keylist set holds every
     * session key. cf:sessions:nodes:<node> holds this node's keys. cf:timeout:nodes:<node> maps
     * <key>_<app> to expiry seconds.
     */
    private static final String SESSION_METADATA_BASE_KEY = "cf:sessions:metadata";
    private static final String SESSION_KEY_LIST = "cf:sessions:keylist";
    private static final String NODE_SESSION_LIST = "cf:sessions:nodes:";
    private static final String NODE_TIMEOUT_LIST = "cf:timeout:nodes:";
    /**
     * Used only as a prefix that is stripped again; the timeout field itself never carries it.
     */
    private static final String SESSION_TIMEOUT_BASE_KEY = "cf:sessions:timeout";
    
    private JedisPool connectionPool = null; //For standalone redis instances, we use a JedisPool
    private JedisCluster jedisCluster = null; //For Cluster mode, we use a JedisCluster
    private final boolean isClusterMode; // Flag to indicate if we are in cluster mode
    NodeDiscoveryManager nodeDiscoveryManager;
    private String node_session_set_key;
    private String node_timeout_set_key;
    private RedisConfig redisConfig = null;
    /**
     * In-memory mirror of this node's timeout hash in Redis, with expiry seconds as Long. cleanUp
     * reads it instead of Redis for the local node.
     */
    private ConcurrentHashMap<String, Object> sessionTimeouts = new ConcurrentHashMap<String, Object>();
    private int expiredSessionCount;
    private boolean scriptExist = false;

    /**
     * The script reads 'cf:sessions:keylist' by literal name, so it must stay equal to
     * SESSION_KEY_LIST. Redis hands hgetall to Lua as a flat field, value, field, value list, so
     * each stored application counts twice here.
     */
    private static final String getSessionCountScript = "local count=0 local s={} local r={} " +
    		"r=redis.call('smembers','cf:sessions:keylist') " +
    		"for k,v in pairs(r) do s=redis.call('hgetall',v) for _ in pairs(s) do " +
    		"count=count+1 end end return count";
    
    /**
     * pcall keeps a key of the wrong type from failing the whole script. Its error result is not a
     * string, so that key is not counted.
     */
    private static final String getActiveSessionCountScript = "local count=0 local s=nil local r={} " +
    		"r=redis.call('smembers','cf:sessions:keylist') for k,v in pairs(r) do " +
    		"s=redis.pcall('hget',v,ARGV[1]) if type(s)=='string' then count=count+1 end end return count"; 
    /**
     * evalsha looks scripts up by the SHA1 of their exact text. If either script above is edited,
     * these digests must be recomputed, or every call falls back to a plain eval through the
     * NOSCRIPT branch.
     */
    private String getSessionCountScriptSha1Digest = "4f60d91b08e6c2cdd22ad79959f9c345b028f3fa";
    private String getActiveSessionCountScriptSha1Digest = "5a30de33eba6943cef53b052a925711b7054ddbb";
    private static boolean REDIS_DEBUG = Boolean.getBoolean("redisperfcheck");
    
    /**
     * Parse a comma-separated list of Redis cluster nodes.
     * 
     * @param hostStr comma-separated list of host[:port] entries
     * @param defaultPort default port to use when no port is specified for an entry
     * @return set of HostAndPort objects parsed from the input string
     * @throws IllegalArgumentException when hostStr is null/empty or contains invalid entries
     *         - Fewer than two cluster nodes are provided
     */
    private static Set<HostAndPort> parseClusterHosts(String hostStr, int defaultPort) {
        // The host value is required.
        if (hostStr == null || hostStr.trim().isEmpty()) {
            throw new IllegalArgumentException("Host value is missing.");
        }
        
        // A valid default port is required.
        if (defaultPort < 1 || defaultPort > 65535) {
                throw new IllegalArgumentException("Default port must be between 1 and 65535, but got: " + defaultPort);
        }

        // Collect the cluster nodes as redis.clients.jedis.HostAndPort objects
        Set<HostAndPort> jedisClusterNode = new HashSet<HostAndPort>();
        
        String trimmedHostStr = hostStr.trim();
        
        // At least two member hosts are required.
        if (!trimmedHostStr.contains(",")) {
                throw new IllegalArgumentException("Incomplete Redis cluster node information. Provide at least two hosts as a comma-separated list." + hostStr);
        }
        
        // split drops trailing empty strings, so "a,b," is accepted, while "a,,b" reaches the
        // empty-entry check below.
        String[] hostParts = trimmedHostStr.split(",");

        // Handle each of the provided host entries.
        for (int i = 0; i < hostParts.length; i++) {
            String hst = hostParts[i].trim();
            if (hst.isEmpty()) { // This can occur if the host string contains an error like host1,,host2.
                throw new IllegalArgumentException("Invalid Redis cluster node. Check that each host and port is correctly formatted.");
            }
            String hostName;
            int hostPort;
            
            // Handle hosts that include host:port.
            if (hst.contains(":")) { 
                // The limit of 2 keeps everything after the first ':' as the port. "h:1:2"
                // therefore reaches parseInt as "1:2" and throws NumberFormatException, which is
                // an IllegalArgumentException.
                String[] parts = hst.split(":", 2);
                hostName = parts[0].trim();
                String portStr = parts[1].trim();
                if (hostName.isEmpty() || portStr.isEmpty()) {
                        throw new IllegalArgumentException("Invalid Redis cluster node. Check that each host and port is correctly formatted.");
                }
                hostPort = Integer.parseInt(portStr); 
                if (hostPort < 1 || hostPort > 65535) {
                        throw new IllegalArgumentException("Invalid port: " + portStr);
                }
            } else { // handle hosts without an explicitly-specified port
                hostName = hst;
                hostPort = defaultPort;
            }
            jedisClusterNode.add(new HostAndPort(hostName, hostPort));
        }
        
        if (jedisClusterNode.size() < 2) {
                throw new IllegalArgumentException("Redis cluster requires at least two nodes. Add one or more nodes and try again.");
        }

        return jedisClusterNode;
    }
    
    public RedisSessionStorage(RedisConfig config, NodeDiscoveryManager dm) {

        GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
        poolConfig.setBlockWhenExhausted(config.isBlockWhenExhausted());
        poolConfig.setTestOnBorrow(config.isValidateConnection());
        poolConfig.setTestOnReturn(config.isValidateConnectionOnCheckout());
        poolConfig.setMaxWaitMillis(config.getMaxwaitMillis());
        poolConfig.setMaxTotal(config.getMaxConnections());
        poolConfig.setMaxIdle(config.getMaxIdle());
        poolConfig.setMinIdle(config.getMinIdle());
        poolConfig.setJmxEnabled(config.isJmxEnabled());
        poolConfig.setJmxNamePrefix(RedisConfig.jmxPrefix);

        isClusterMode = config.isCluster();
        String password = config.getPassword();
        if (isClusterMode) {  // Cluster mode - don't select DB
            // Create and store JedisCluster instance
            try {
            	// Parse the Redis cluster information for use by the JedisCluster instance.
            	Set<HostAndPort> jedisClusterNode = parseClusterHosts(config.getHost(), config.getPort());
                
                // Initialize JedisCluster with configuration for a cluster.
                // We use SO timeout and connection timeout from the config. A retry attempts value of 5 is fixed.
                if (password != null && !password.trim().isEmpty()) {
                    // The configured timeout serves as both connection and socket timeout, with at
                    // most 5 attempts.
                    jedisCluster = new JedisCluster(jedisClusterNode, 
                        config.getTimeout(), 
                        config.getTimeout(), 
                        JedisCluster.DEFAULT_MAX_ATTEMPTS,
                        password,  // password
                        poolConfig);
                } else {
                    jedisCluster = new JedisCluster(jedisClusterNode, 
                        config.getTimeout(), 
                        poolConfig);
                }
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error("Error initializing Redis cluster", e);
                // Setup errors, including host list parse errors, abort construction, so no
                // half-built instance exists.
                throw new RuntimeException("Failed to initialize Redis cluster", e);
            }
        } else { // Standalone mode - use database selection
            // Create and store JedisPool instance
            connectionPool = new JedisPool(poolConfig, 
                config.getHost(), 
                config.getPort(), 
                config.getTimeout(), 
                password, 
                config.getDatabase(), 
                config.isSSL());
        }
        redisConfig = config;
        expiredSessionCount = 0;
        // Clear the password from the config once the connection has been set up
        config.setPassword(null);
        nodeDiscoveryManager = dm;
        node_session_set_key = getNodeSessionListKey(nodeDiscoveryManager.getNode().getName());
        node_timeout_set_key = getNodeTimeoutListKey(nodeDiscoveryManager.getNode().getName());
        // Retrieve existing sessionTimeouts from Redis server for this node
        JedisCommands client = getClient();
        try {
        	// Retrieve session timeouts. The retrieved value will be a String representing a timestamp in seconds.
            Map<String,String> redisSessionTimeouts = client.hgetAll(node_timeout_set_key);
            for(Map.Entry<String,String> entry : redisSessionTimeouts.entrySet()){
                // Parse timestamp value to Long; unparseable values are skipped.
                try {
                    sessionTimeouts.put(entry.getKey(), Long.parseLong(entry.getValue()));
                } catch (NumberFormatException e) {
                }
            }
        } catch (JedisConnectionException jce) {
            CFLogs.SERVER_LOG.error("There was a problem connecting to the Redis server", jce);
        } finally {
            closeClient(client);
        }
    }
    
    /**
     * Get a Jedis client from the appropriate source (either pool or cluster)
     * 
     * @return JedisCommands client - either a Jedis instance from the pool or the JedisCluster instance
     */
    private JedisCommands getClient() {
        // In cluster mode every caller gets the one shared JedisCluster. In standalone mode each
        // call borrows a pooled connection that must go back through closeClient.
        if (jedisCluster != null) {
            return jedisCluster;
        } else if (connectionPool != null) {
            return connectionPool.getResource();
        } else {
            throw new IllegalStateException("Redis connection is not initialized");
        }
    }
    
    /**
     * Return a client to the pool or close it as appropriate
     * 
     * @param client the Jedis client to close
     */
    private void closeClient(JedisCommands client) {
    		// If the client is not initialized, then there is no request to close the client.
        if (client == null) {
            return;
        }
        
        try {
        	// For redis standalone instances, the client instance is closed, returning it to the pool of Jedis connections.
        	// For cluster mode, the JedisCluster object is not closed and
        	// will be reused for future requests.
            if (client instanceof Jedis) {
                ((Jedis) client).close();
            }
            // JedisCluster doesn't need explicit closing as it manages its own connections
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("Error closing Redis client", e);
        }
    }
    
    /**
     * Retrieve the value of of the hash stored with key key and field field
     * If the key key does not exist, an empty bulk reply is returned (null).
     * @param key the key of the hash in Redis
     * @param field the field ID of the hash in Redis
     * @param client The Redis client should be either a JedisCluster or Jedis instance that implements the JedisCommands interface.
     * @return The value of the hash field. 
     */
    private byte[] hget(byte[] key, byte[] field, JedisCommands client) {
    	// JedisCommands is the lowest common denominator in the Jedis class hierarchy.
    	// When using a JedisCluster object, call the JedisCluster's hget method.
      if (isClusterMode) {
        return ((JedisCluster)client).hget(key, field);
    	}
    	// When using a Jedis instance, call  Jedis' hget method. 
    	return ((Jedis)client).hget(key, field);
    }
    
    /**
     * Set the value of a hash stored with key key and field field
     * @param key the key of the hash in Redis
     * @param field the field ID of the hash in Redis
     * @param value the value of the hash field
     * @param client The Redis client should be either a JedisCluster or Jedis instance that implements the JedisCommands interface.
     * @return Return 1 if field is a new field in the hash and value was set. Return 0 if field already exists in the hash and the value was updated. 
     */
    private Long hset(byte[] key, byte[] field, byte[] value, JedisCommands client) {
    	// JedisCommands is the lowest common denominator in the Jedis class hierarchy.
    	// When using a JedisCluster object, call the JedisCluster's hset method.
    	if (isClusterMode) {
    		return ((JedisCluster)client).hset(key, field, value);
    	}
    	// When using a Jedis instance, call  Jedis' hset method. 
    	return ((Jedis)client).hset(key, field, value);
    }
  
    /**
     * Remove the specified field from hash stored in Redis at key.
     * @param key the key of the hash in Redis
     * @param field the field ID of the hash in Redis
     * @param client The Redis client should be either a JedisCluster or Jedis instance that implements the JedisCommands interface.
     * @return the number of entries in the Redis hash which were removed. 
     */
    private Long hdel(byte[] key, JedisCommands client,  byte[]... field) {
    	// JedisCommands is the lowest common denominator in the Jedis class hierarchy.
    	// When using a JedisCluster object, call the JedisCluster's hdel method.
      if (isClusterMode) {
        return ((JedisCluster)client).hdel(key, field);
    	}
    	// When using a Jedis instance, call  Jedis' hdel method. 
    	return ((Jedis)client).hdel(key, field);
    }
  
    /**
     * Retrieve the count of values the hash stored at key.
     * @param key the key of the hash in Redis
     * @param client The Redis client should be either a JedisCluster or Jedis instance that implements the JedisCommands interface.
     * @return the number of values stored in the hash
     */
    private Long hlen(byte[] key, JedisCommands client) {
    	// JedisCommands is the lowest common denominator in the Jedis class hierarchy.
    	// When using a JedisCluster object, call the JedisCluster's hlen method.
        if (isClusterMode) {
            return ((JedisCluster)client).hlen(key);
        }
    	// When using a Jedis instance, call  Jedis' hlen method. 
       return ((Jedis)client).hlen(key);
    }
  
    /**
     * Retrieve all elements in the hash stored at key.
     * @param key the key of the hash in Redis
     * @param client The Redis client should be either a JedisCluster or Jedis instance that implements the JedisCommands interface.
     * @return Map<byte[], byte[]> - a map containing all field-value pairs in the hash
     */
    private Map<byte[], byte[]> hgetAll(byte[] key, JedisCommands client) {
    	// JedisCommands is the lowest common denominator in the Jedis class hierarchy.
    	// When using a JedisCluster object, call the JedisCluster's hgetAll method.
    	if (isClusterMode) {
    	    return ((JedisCluster)client).hgetAll(key);
    	}
    	// When using a Jedis instance, call  Jedis' hgetAll method. 
    	return ((Jedis)client).hgetAll(key);
    }
  
    /**
     * Retrieve the all of the keys from the hash stored at key.
     * @param key the key of the hash in Redis
     * @param client The Redis client should be either a JedisCluster or Jedis instance that implements the JedisCommands interface.
     * @return a set of String containing all the keys
     */
    private Set<String> hkeys(String key, JedisCommands client) {
    	// JedisCommands is the lowest common denominator in the Jedis class hierarchy.
    	// When using a JedisCluster object, call the JedisCluster's hkeys method.
      if (isClusterMode) {
        return ((JedisCluster)client).hkeys(key);
    	}
    	// When using a Jedis instance, call  Jedis' hkeys method. 
    	return ((Jedis)client).hkeys(key);
    }

    /**
     * The returned config no longer carries the password; the constructor clears it.
     */
    public RedisConfig getRedisConfig() {
        return redisConfig;
    }
    
    /**
     * Test a redis connection
     * 
     * @param host The host, or list of hosts, for the redis instance or cluster
     * @param port The port for the redis instance
     * @param password The password, if any
     */
    public void test(String host, int port, String password, String ... args) {
        testConnection(host, port, password, false, false, args);
    }
    
    public void test(String host, int port, String password, boolean isCluster, String ... args) {
        testConnection(host, port, password, isCluster, false, args);
    }
    
    /**
     * Test a redis connection
     * 
     * @param host The host, or list of hosts, for the redis instance or cluster
     * @param port The port for the redis instance
     * @param password The password, if any
     * @param isCluster Flag indicating if the redis instance is in cluster mode
     * @param ssl Flag indicating whether or not to use SSL
     * @param args Additional arguments. This is a placeholder, currently unused.
     * 
     */
    public static void testConnection(String host, int port, String password, boolean isCluster, boolean ssl, String... args) {
        if (!isCluster) {
            Jedis connection = null;
            try {
                connection = new Jedis(host, port, ssl);
                if (password != null && !password.trim().equalsIgnoreCase("")) {
                    connection.auth(password);
                }
                connection.ping();
                // A write and delete check that the connection accepts commands, not only ping.
                connection.set("test","test");
                connection.del("test");
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
        } else {
            JedisCluster con = null;
            try {
            	// Parse the Redis cluster information for use by the JedisCluster instance.
            	Set<HostAndPort> jedisClusterNode = parseClusterHosts(host, port); 
            	
                // Default pool settings and fixed 2000 ms timeouts are used; the test does not
                // read RedisConfig.
                GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();

                // Initialize JedisCluster with configuration for a cluster.
                // We use SO timeout and connection timeout of 2000 ms.
                // A retry attempts value of 5 is fixed.
                if (password != null && !password.trim().isEmpty()) {
                	// Constructor with password for a cluster
                    con = new JedisCluster(jedisClusterNode,
                    		              JedisCluster.DEFAULT_TIMEOUT, // Connection Timeout
                    		              JedisCluster.DEFAULT_TIMEOUT, // SO Timeout
                    		              JedisCluster.DEFAULT_MAX_ATTEMPTS,
                    		              password, 
                    		              poolConfig);
            	} else {
                	// Constructor without password for a cluster
            		con = new JedisCluster(jedisClusterNode,
            				JedisCluster.DEFAULT_TIMEOUT, // Timeout
            				poolConfig);
            	}
            } finally {
                if (con != null) {
                    con.close();
                }
            }
        }
    }

    /**
     * Retrieve an object from Redis
     *
     * @param appName The name of the application (used to retrieve the session)
     * @param key     The session key
     * @return The session object
     */
    public SessionScope getSession(String appName, String key) throws IOException {
        JedisCommands client = getClient();
        byte[] sessionBytes;
        // The pooled connection is returned before deserialization, so it is not held while the
        // session is rebuilt.
        try {
            sessionBytes = getSessionBytes(appName, key, client);
        } finally {
            closeClient(client);
        }
        try {
            return deSerializeSession(sessionBytes);
        } catch (IOException | ClassCastException ose) {
            /* Entries that fail deserialization are treated as unusable sessions. */
            CFLogs.SECURITY_LOG.warn("Unreadable session in Redis for application "
                    + SerializationFilterManager.sanitizeForLog(appName) + " (key hash "
                    + Integer.toHexString(key.hashCode()) + "): "
                    + SerializationFilterManager.sanitizeForLog(ose.toString()));
            throw ose;
        }
    }

    private byte[] getSessionBytes(String appName, String key, JedisCommands client) throws IOException {
        return hget(key.getBytes(), appName.getBytes(), client);
    }

    private SessionScope deSerializeSession(byte[] serializedSession) throws IOException {
        // A missing hash or field gives null, which comes back as a null session rather than an
        // error.
        if (serializedSession != null) {
            return (SessionScope) SessionSerializer.deSerialize(serializedSession);
        }
        return null;
    }

    /**
     * Store session in Redis
     *
     * @param appName The name of the application
     * @param key     The lookup key
     * @param session The session object
     */
    public void setSession(String appName, String key, SessionScope session) throws IOException {
        byte[] sessionBytes = SessionSerializer.serialize(session);
        byte[] appNameBytes = appName.getBytes();
        // Stripping the prefix plus the ':' leaves just the key. For key "12_34" and app "shop",
        // this gives "12_34_shop", the same form remove() builds as key + "_" + appName.
        String sessionTimeoutKey = getSessionTimeoutKey(key).substring(SESSION_TIMEOUT_BASE_KEY.length() + 1 ) + "_" + appName;
        long lastAccess = System.currentTimeMillis();
        byte[] metadataBytes = SessionSerializer.serialize(
                new SessionMetadata(lastAccess,
                        session.getMaxInactiveInterval() * 1000L));
        // Expiry is in whole epoch seconds. For example, lastAccess 10,500 ms and an interval of
        // 1800 s give 10 + 1800 = 1810. cleanUp compares this against the current seconds.
        long ttl = lastAccess/1000 + session.getMaxInactiveInterval();
        // TTL is maxInactiveInterval seconds from the last access time.
        byte[] sessionMetadataKey = getSessionMetadataKey(key);

        JedisCommands client = getClient();
        try {
            hset(key.getBytes(), appNameBytes, sessionBytes, client);
            hset(sessionMetadataKey, appNameBytes, metadataBytes, client);
            // The in-memory entry is updated before the Redis write, so it stays set even if the
            // following calls throw.
            sessionTimeouts.put(sessionTimeoutKey, ttl);
            // Written to Redis as well as memory, so the constructor can rebuild the map after a
            // restart.
            client.hset(node_timeout_set_key, sessionTimeoutKey, String.valueOf(ttl));
            // Both sets keep the key even when other applications still share it. remove() drops
            // the key only when the hash is empty.
            client.sadd(SESSION_KEY_LIST, key);
            client.sadd(node_session_set_key, key);
        } finally {
            closeClient(client);
        }
    }

    private String getNodeSessionListKey(String key) {
        return NODE_SESSION_LIST + key;
    }

    private String getNodeTimeoutListKey(String key) {
        return NODE_TIMEOUT_LIST + key;
    }

    private byte[] getSessionMetadataKey(String key) {
        return (SESSION_METADATA_BASE_KEY + ":" + key).getBytes();
    }

    private String getSessionTimeoutKey(String key) {
        return SESSION_TIMEOUT_BASE_KEY + ":" + key;
    }
    
    public void remove(String key, String appName) {
      JedisCommands client = getClient();
        try {
            remove(key, appName, client);
        } finally {
            closeClient(client);
        }
    }
    
    private void remove(String key, String appName, JedisCommands client) {
        hdel(getSessionMetadataKey(key), client, appName.getBytes());
        hdel(key.getBytes(),  client, appName.getBytes());
        // The timeout entry belongs to this application's session only
        client.hdel(node_timeout_set_key, key + "_" + appName);
        sessionTimeouts.remove(key + "_" + appName);
        // Checked after both hdel calls. The key leaves the global and node sets only once no
        // application remains under it.
        if (hlen(key.getBytes(), client) <= 0) {
            client.srem(SESSION_KEY_LIST, key);
            client.srem(node_session_set_key, key);
        }
    }
    
    private SessionScope getAndRemove(String key, String appName, JedisCommands client) {
        SessionScope sessionScope = null;
        byte[] sessionBytes = null;
        try {
          sessionBytes = getSessionBytes(appName, key, client);
        } catch (IOException ioe) {
          throw new RuntimeException(ioe);
        }
        try {
            // An unreadable entry still falls through to remove() below, so it is deleted and null
            // is returned.
            sessionScope = deSerializeSession(sessionBytes);
        } catch (IOException | ClassCastException ose) {
            /* Discard entries that fail deserialization so cleanup can proceed. */
            CFLogs.SECURITY_LOG.warn("Discarding unreadable session in Redis for application "
                    + SerializationFilterManager.sanitizeForLog(appName) + " (key hash "
                    + Integer.toHexString(key.hashCode()) + "): "
                    + SerializationFilterManager.sanitizeForLog(ose.toString()));
        }
        remove(key, appName, client);
        return sessionScope;
    }

    /**
     * Delete session keys from Redis during cleanup
     *
     * @return A list of SessionEndEventInvoker objects
     */
    public List<SessionEndEventInvoker> cleanUp() {
        Iterator<String> nodes = nodeDiscoveryManager.getNodesForSessionCleanup();
        // Returns null when there is nothing to clean; the method always returns null.
        if(nodes==null || !nodes.hasNext()) return null;
      JedisCommands client = getClient();
        try{
            while (nodes.hasNext()) {
                String node = nodes.next();
                Map<String, ?> nodeSessionTimeouts = null;
                if(!node.equalsIgnoreCase(nodeDiscoveryManager.getNode().getName())){
                    nodeSessionTimeouts = client.hgetAll(getNodeTimeoutListKey(node));
                } else{                
                    nodeSessionTimeouts  = sessionTimeouts;
                }
                long currentTimeMillis = System.currentTimeMillis();
                long currentTimeSeconds = currentTimeMillis/1000;
                // When this is the local ConcurrentHashMap, getAndRemove deletes from it during
                // the loop. Its weakly consistent iterator tolerates that without
                // ConcurrentModificationException.
                for (Iterator iterator = nodeSessionTimeouts.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry<String,?> sessionEntry = (Map.Entry<String, ?>) iterator.next();
                    String sessionKeyWithApp = sessionEntry.getKey();
                    Object timeoutObj = sessionEntry.getValue();
                    // Values read back from Redis are Strings, while the local map holds Longs.
                    // Both are expiry times in epoch seconds.
                    long timeout = timeoutObj instanceof String ? Long.parseLong((String)timeoutObj) : (Long)timeoutObj;
                    if (timeout < currentTimeSeconds) {
                        // Timeout fields look like cfid_cftoken_appName. The second underscore
                        // ends the session key. For "12_34_my_app", the first underscore is at 2
                        // and the second at 5, giving key "12_34" and app "my_app". Underscores
                        // inside the app name are safe because only the second underscore splits.
                        // Entries with no underscore are skipped and stay in the map.
                        int firstUnderScoreIndex = sessionKeyWithApp.indexOf('_');
                        if(firstUnderScoreIndex < 0 || sessionKeyWithApp.length() < firstUnderScoreIndex + 1) {
                            continue;   //Session Key with app name is in unparseable format, so not deleting the session
                        }
                        int appSplitIndex = sessionKeyWithApp.indexOf("_", firstUnderScoreIndex + 1);
                        // With only one underscore, for example "12_shop", the key becomes "12"
                        // and the app becomes "shop".
                        if(appSplitIndex == -1) {   // For applications having no underscore in name
                            appSplitIndex = firstUnderScoreIndex;
                        }
                        String sessionKey = sessionKeyWithApp.substring(0, appSplitIndex);
                        String appName;
                        if(appSplitIndex < 0 || sessionKeyWithApp.length() < appSplitIndex + 1) {
                            appName = "";
                        } else {
                            appName = sessionKeyWithApp.substring(appSplitIndex + 1);
                        }
                        try {
                            SessionScope sessionScope = getAndRemove(sessionKey, appName, client);
                            // remove() clears this node's timeout hash only; another node's entry
                            // leaves that node's hash here, so no later run handles it again.
                            if (nodeSessionTimeouts != sessionTimeouts) {
                                client.hdel(getNodeTimeoutListKey(node), sessionKeyWithApp);
                            }
                            // Counted even when the removed session was unreadable and
                            // sessionScope is null.
                            expiredSessionCount++;
                            invokeSessionEnd(sessionScope, appName);
                        } catch (RuntimeException re) {
                            // A single unreadable or problematic session entry must not abort
                            // cleanup of the remaining timed-out sessions; log and continue.
                            CFLogs.SERVER_LOG.error("Session cleanup failed for application "
                                    + SerializationFilterManager.sanitizeForLog(appName) + ": "
                                    + SerializationFilterManager.sanitizeForLog(re.toString()));
                        }
                    }
                }
                // Enabled with the system property redisperfcheck=true; timing is logged once per
                // node.
                if (REDIS_DEBUG) {
                    CFLogs.SERVER_LOG.info("Local Timedout sessions dealt with in :" + (System.currentTimeMillis() - currentTimeMillis) + " milliseconds");
                }
            }
        } finally {
          closeClient(client);
        }
        return null;
    }

    /*
     * Operation to get all active sessions for this application across all the clients.
     */
    public int getActiveSessionCount(String appName) throws IOException {

        // A null application name means a count over all applications.
        if (appName == null)
            return getSessionCount();
        
        List<String> keys = new ArrayList<String>();
        List<String> args = new ArrayList<String>();
        args.add(appName);
    	return _getSessionCount(getActiveSessionCountScriptSha1Digest, getActiveSessionCountScript, keys, args);
    }

    private int _getSessionCount(String sha1Digest, String script, List<String> keys, List<String> args) {
        JedisCommands client = getClient();
    	try {
            if (isClusterMode) {
                // A cluster refuses a script whose keys lie on other masters, so this counts key
                // by key with plain commands, as the scripts do.
                int count = 0;
                for (String sessionKey : client.smembers(SESSION_KEY_LIST)) {
                    if (args.isEmpty()) {
                        // Each hash entry twice, as hgetall's field, value list counts in the script.
                        count += 2 * hlen(sessionKey.getBytes(), client);
                    } else {
                        try {
                            count += client.hexists(sessionKey, args.get(0)) ? 1 : 0;
                        } catch (JedisDataException jde) {
                            // As with the script's pcall, a key of the wrong type is not counted.
                        }
                    }
                }
                return count;
            } else {
                Jedis jedis = (Jedis) client;
                // Scripts are loaded once per instance. If the server later loses them, the
                // NOSCRIPT branch below still answers through eval.
                if(!scriptExist) {
                    loadScripts(jedis);
                }
                try {
                    return ((Long) jedis.evalsha(sha1Digest, keys, args)).intValue();
                } catch (JedisDataException jde) {
                    if (jde.getMessage().toUpperCase().indexOf("NOSCRIPT") != -1) {
                        CFLogs.SERVER_LOG.info("error in script caching");
                        return ((Long) jedis.eval(script, keys, args)).intValue();
                    }
                    throw jde;
                }
            }
        } finally {
            closeClient(client);
        }
    }

    private void loadScripts(Jedis jedis) {
        jedis.scriptLoad(getSessionCountScript);
        jedis.scriptLoad(getActiveSessionCountScript);
        scriptExist = true;
    }

    /*
     * Operation to get all sessions(active and inactive) for an Application from Redis(across all clients)
     */
    public ConcurrentMap<String, Object> getApplicationSessionMap(String key) throws IOException {
        Map<byte[], byte[]> sessionsAppsKeys = null;
        JedisCommands client = getClient();
        try {
            // key is a session key here. The hash fields are application names, so the result maps
            // app name to decoded session.
            sessionsAppsKeys = hgetAll(key.getBytes(), client);
        } finally {
            closeClient(client);
        }
        if (sessionsAppsKeys != null) {
            ConcurrentHashMap<String, Object> appSessionMap = new ConcurrentHashMap<String, Object>();
            for (byte[] app : sessionsAppsKeys.keySet()) {
                try {
                    // Only IOException is caught; any other failure while decoding propagates.
                    appSessionMap.put(new String(app),
                            SessionSerializer.deSerialize(sessionsAppsKeys.get(app)));
                } catch (IOException ioe) {
                    /* Skip entries that fail deserialization instead of failing the whole map. */
                    CFLogs.SECURITY_LOG.warn("Skipping unreadable session entry for application "
                            + SerializationFilterManager.sanitizeForLog(new String(app)) + ": "
                            + SerializationFilterManager.sanitizeForLog(ioe.toString()));
                }
            }
            return appSessionMap;
        }
        return null;
    }
  
    /**
     * Returns all Sessions from across all Clients for a given Application.
     */
    public ConcurrentMap<String,Object> getAppSessions(String appName) throws IOException {
      ConcurrentMap<String,Object> appSessions = new ConcurrentHashMap<String,Object>();
      Set<String> sessionKeys;
      List<byte[]> appSessionsBytes = new ArrayList<byte[]>();
      byte[] appNameBytes = appName.getBytes();
      JedisCommands client = getClient();
      try {
          sessionKeys = client.smembers(SESSION_KEY_LIST);
          if (sessionKeys == null) {
              return appSessions;
          }
          // One hget per known session key, so the cost grows with the number of sessions across
          // all nodes.
          for (String sessionKey : sessionKeys) {
              byte[] obj = hget(sessionKey.getBytes(), appNameBytes, client);
              if (obj != null) {
                  appSessionsBytes.add(obj);     
              }
          }    
      } finally {
          closeClient(client);
      }
      for (Iterator<byte[]> it = appSessionsBytes.iterator(); it.hasNext();) {
          byte[] sessionBytes = it.next();
          // Each byte array is dropped from the list once taken, so it can be released while the
          // rest are decoded.
          it.remove();
          try {
              Object session = SessionSerializer.deSerialize(sessionBytes);
              // Results are keyed by tracker session id; decoded objects that are not SessionScope
              // are left out.
              if (session instanceof SessionScope) {
                  appSessions.put(((SessionScope) session).getTrackerSessionId(), session);
              }
          } catch (IOException ioe) {
              /* Skip entries that fail deserialization instead of failing the whole session retrieval. */
              CFLogs.SECURITY_LOG.warn("Skipping unreadable session for application "
                  + SerializationFilterManager.sanitizeForLog(appName) + ": "
                  + SerializationFilterManager.sanitizeForLog(ioe.toString()));
          }
      }
      return appSessions;
    }
    
    /**
     * It sets all the sessions for an application to a new/different client
     * @throws IOException 
     */
    public void setAppSession(String key, ConcurrentMap<String,Object> sessions) throws IOException {
          // A null or empty map writes nothing.
          if (sessions == null || sessions.size() <= 0)
              return;
          Map.Entry<String, Object> session;
          for(Iterator it = sessions.entrySet().iterator();it.hasNext(); ) {
              session = (Map.Entry<String, Object>) it.next();
              // Each map key goes in as the application name and key goes in as the session lookup
              // key, following setSession's parameter order.
              setSession(session.getKey(), key, (SessionScope) session.getValue());
          }
    }
    
    public int getSessionCount() throws IOException { 
        // The script counts both field and value of each hash entry, so the total is halved. For
        // example, one session key holding 3 applications returns 6, which gives 3.
        return _getSessionCount(getSessionCountScriptSha1Digest, getSessionCountScript, Collections.emptyList(), Collections.emptyList()) / 2;
    }

    public Set<SessionKeyObject> getSessionKeyObjects() {
        return null;
    }

    public Set<String> getSessionKeys() {
      JedisCommands client = getClient();
        try {
          return client.smembers(SESSION_KEY_LIST);
        } finally {
        closeClient(client);
        }
    }
    
    public boolean sessionExists(String m_cfid, String m_cftoken) {
      // Builds cfid_cftoken, the same form used for hash keys. It checks the global set for any
      // application under that key.
      String key = getKey(m_cfid,  m_cftoken);
      JedisCommands client = getClient();
        try{
          return client.sismember(SESSION_KEY_LIST, key);
        } finally {
        closeClient(client);
        }
    }

    private String getKey(SessionScope scope) {
        return getKey((String)scope.get("cfid"), (String)scope.get("cftoken"));
    }

    private String getKey(String m_cfid, String m_cftoken) {
        StringBuilder builder = new StringBuilder();
        // A null cfid or cftoken is appended as the text "null".
        builder.append(m_cfid).append('_').append(m_cftoken);
        return builder.toString();
    }

    public boolean isMomoryTrackingSupported() {
        return false;
    }

    public SessionMemoryMonitor getSessionMemoryMonitor() {
        return null;
    }

    /**
     * Unlike setSession, this method does not add the key to the session key sets; it only
     * rewrites data, metadata and expiry.
     */
    public void updateLastAccess(SessionScope session) throws IOException {
          String key = getKey(session);
          byte[] appNameBytes = session.getAppName().getBytes();
          byte[] sessionMetadataKey = getSessionMetadataKey(key);
          String sessionTimeoutKey = getSessionTimeoutKey(key).substring(SESSION_TIMEOUT_BASE_KEY.length() + 1) + "_" + session.getAppName();
          long lastAccess = System.currentTimeMillis();
          long ttl = lastAccess/1000 + session.getMaxInactiveInterval();
          JedisCommands client = getClient();
          try {
              // store the session in redis and update its timestamp
              byte[] sessionBytes = SessionSerializer.serialize(session);
              byte[] sessionMetadataBytes = SessionSerializer.serialize(new SessionMetadata(lastAccess,session.getMaxInactiveInterval() * 1000L));
              hset(key.getBytes(), appNameBytes, sessionBytes, client);
              hset(sessionMetadataKey, appNameBytes, sessionMetadataBytes, client);
              sessionTimeouts.put(sessionTimeoutKey, ttl);
              client.hset(node_timeout_set_key, sessionTimeoutKey, String.valueOf(ttl));
            } catch (Exception e) {
              CFLogs.SECURITY_LOG.error("Unable to save session to redis", e);
              throw e;
          } finally {
              closeClient(client);
          }
    }

    public int getExpiredSessionCount() throws IOException {
        return expiredSessionCount;
    }
    
    public void clearExpiredSessionCount(){
        expiredSessionCount = 0;
    }
}

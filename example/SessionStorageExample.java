/*
 * Reads HOST, PORT and an optional PASSWORD, with the --cluster and --ssl flags allowed anywhere
 * among the arguments. It stores both flags in the shared runtime service, checks the connection,
 * and only then builds the storage. Each nonblank line of standard input is split on whitespace
 * and handed to run, and its result is printed. Malformed command lines print USAGE, while storage
 * errors print the exception and the loop goes on until standard input ends.
 */
import coldfusion.runtime.SessionScope;
import coldfusion.server.ServiceFactory;
import coldfusion.session.external.RedisSessionStorage;
import coldfusion.session.external.SessionStorageServiceImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import redis.clients.jedis.Protocol;

/**
 * Does the host server's part: sets the runtime settings, tests the connection, builds the storage
 * through SessionStorageServiceImpl, then runs one command a line from standard input.
 */
public class SessionStorageExample {

    private static final String USAGE = "usage: set APP CFID CFTOKEN SECONDS [NAME=VALUE ...] | get APP CFID CFTOKEN"
            + " | touch APP CFID CFTOKEN [NAME=VALUE ...] | remove APP CFID CFTOKEN | exists CFID CFTOKEN | count [APP]"
            + " | apps CFID CFTOKEN | sessions APP | copy CFID CFTOKEN NEWCFID NEWCFTOKEN | keys | cleanup";

    public static void main(String[] args) throws Exception {
        List<String> positional = new ArrayList<String>();
        boolean cluster = false;
        boolean ssl = false;
        for (String arg : args) {
            if (arg.equals("--cluster")) {
                cluster = true;
            } else if (arg.equals("--ssl")) {
                ssl = true;
            } else {
                positional.add(arg);
            }
        }
        // The flags are already filtered out, so "--ssl h 6379" still gives host h and port 6379;
        // fewer than two remaining words exit with status 1.
        if (positional.size() < 2) {
            System.err.println("usage: SessionStorageExample [--cluster] [--ssl] HOST PORT [PASSWORD]");
            System.exit(1);
        }
        String host = positional.get(0);
        int port = Integer.parseInt(positional.get(1));
        String password = positional.size() > 2 ? positional.get(2) : null;

        // getRedisSessionStorage takes no cluster or SSL argument, and the tests likewise set the
        // runtime cluster flag before calling it, so these settings must be in place before the
        // storage is built.
        ServiceFactory.getRuntimeService().setRedisSessionStorageCluster(cluster);
        ServiceFactory.getRuntimeService().setSessionStorageSSLEnabled(ssl);
        SessionStorageServiceImpl service = new SessionStorageServiceImpl();
        try {
            // A closed port (JedisConnectionException) or a malformed cluster host list
            // (IllegalArgumentException) ends the program here, before any storage exists.
            service.testConnection(host, port, password, cluster, ssl, null);
            System.out.println("connection to " + host + ":" + port + " is fine");
        } catch (Exception e) {
            System.out.println("connection failed: " + e);
            System.exit(1);
        }
        // The service returns Object, hence the cast; libDir is null and the timeout is Jedis's
        // default.
        RedisSessionStorage storage = (RedisSessionStorage) service.getRedisSessionStorage(host, port, password, Protocol.DEFAULT_TIMEOUT, null);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            try {
                System.out.println(run(storage, words));
            } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
                System.out.println(USAGE);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }

    private static Object run(RedisSessionStorage storage, String[] words) throws Exception {
        switch (words[0]) {
            case "set": {
                // For "set shop 1 2 60 user=ann" this stores, under key 1_2, a shop session with a
                // 60-second maximum inactive interval and the values cfid=1, cftoken=2 and
                // user=ann.
                SessionScope session = new SessionScope(words[1], Integer.parseInt(words[4]));
                session.put("cfid", words[2]);
                session.put("cftoken", words[3]);
                putValues(session, words, 5);
                storage.setSession(words[1], key(words[2], words[3]), session);
                return "stored " + session;
            }
            case "get": {
                SessionScope session = storage.getSession(words[1], key(words[2], words[3]));
                return session == null ? "no session" : session;
            }
            case "touch": {
                SessionScope session = storage.getSession(words[1], key(words[2], words[3]));
                if (session == null) {
                    return "no session";
                }
                putValues(session, words, 4);
                // Saves the added values and renews the session's expiry from its own maximum
                // inactive interval, as the tests show for a refreshed session.
                storage.updateLastAccess(session);
                return "touched " + session;
            }
            case "remove":
                // Takes the key first and the application second, the reverse of getSession; other
                // applications' sessions under the same key stay.
                storage.remove(key(words[2], words[3]), words[1]);
                return "removed";
            case "exists":
                // Takes CFID and CFTOKEN separately, not the joined key, and is true while any
                // application still has a session under that key.
                return storage.sessionExists(words[1], words[2]);
            case "count":
                return storage.getActiveSessionCount(words.length > 1 ? words[1] : null);
            case "apps":
                return storage.getApplicationSessionMap(key(words[1], words[2]));
            case "sessions":
                return storage.getAppSessions(words[1]);
            case "copy":
                // Puts every application's session from the first key under the second; the first
                // key keeps its own sessions.
                storage.setAppSession(key(words[3], words[4]), storage.getApplicationSessionMap(key(words[1], words[2])));
                return "copied";
            case "keys":
                return storage.getSessionKeys();
            case "cleanup":
                storage.cleanUp();
                // The expired count adds up over cleanUp calls until it is cleared, so reading and
                // then clearing it here reports only this run's expirations.
                int expired = storage.getExpiredSessionCount();
                storage.clearExpiredSessionCount();
                return "expired " + expired;
            default:
                throw new IllegalArgumentException(words[0]);
        }
    }

    /**
     * The session key, CFID_CFTOKEN, as the storage builds it.
     */
    private static String key(String cfid, String cftoken) {
        return cfid + "_" + cftoken;
    }

    private static void putValues(SessionScope session, String[] words, int from) {
        for (int i = from; i < words.length; i++) {
            // The limit of 2 keeps any later '=' in the value, so "note=a=b" puts "a=b" under
            // note. Pairs put before a bad word stay in the session object, but nothing is stored
            // because the exception leaves run first.
            String[] pair = words[i].split("=", 2);
            session.put(pair[0], pair[1]);
        }
    }
}

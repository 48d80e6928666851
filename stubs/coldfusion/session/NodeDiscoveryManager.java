// Stand-in for the host server's NodeDiscoveryManager: it knows this node only, named by the
// machine's host name, so a restarted storage finds its node's entries in Redis again.
package coldfusion.session;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Iterator;

public class NodeDiscoveryManager {

    private final Node node;

    public NodeDiscoveryManager() throws IOException {
        node = new Node(InetAddress.getLocalHost().getHostName());
    }

    public Node getNode() {
        return node;
    }

    public Iterator<String> getNodesForSessionCleanup() {
        return Collections.singleton(getNode().getName()).iterator();
    }

    /**
     * There is no other node to hear from.
     */
    public void startReceivingMessages() {
    }

    /**
     * There is no other node to tell that this one lives.
     */
    public void startHeartBeat() {
    }

    public void shutdown() {
    }

    public static class Node {

        private final String name;

        public Node(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}

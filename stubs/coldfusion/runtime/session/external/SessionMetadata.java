// Stand-in for the host server's SessionMetadata: a session's last access and maximum inactive
// time, both in milliseconds.
package coldfusion.runtime.session.external;

import java.io.Serializable;

public class SessionMetadata implements Serializable {

    private final long lastAccess;
    private final long maxInactiveMillis;

    public SessionMetadata(long lastAccess, long maxInactiveMillis) {
        this.lastAccess = lastAccess;
        this.maxInactiveMillis = maxInactiveMillis;
    }
}

// Stand-in for the host server's AbstractSessionStorage: where the host runs the application's
// session-end event, this logs that the session ended.
package coldfusion.runtime.session;

import coldfusion.log.CFLogs;
import coldfusion.runtime.SessionScope;
import coldfusion.server.SerializationFilterManager;

public abstract class AbstractSessionStorage {

    /**
     * The session is null when its stored entry could not be read.
     */
    protected void invokeSessionEnd(SessionScope session, String appName) {
        CFLogs.SERVER_LOG.info("Session ended for application " + SerializationFilterManager.sanitizeForLog(appName)
                + (session == null ? " (unreadable session)" : ": " + session.getTrackerSessionId()));
    }
}

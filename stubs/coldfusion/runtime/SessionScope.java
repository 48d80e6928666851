// Stand-in for the host server's SessionScope: a serializable session of named values (the host
// puts "cfid" and "cftoken"), with its application and maximum inactive interval in seconds.
package coldfusion.runtime;

import java.util.HashMap;

public class SessionScope extends HashMap<String, Object> {

    private final String appName;
    private final int maxInactiveInterval;

    public SessionScope(String appName, int maxInactiveInterval) {
        this.appName = appName;
        this.maxInactiveInterval = maxInactiveInterval;
    }

    public String getAppName() {
        return appName;
    }

    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    public String getTrackerSessionId() {
        return appName + "_" + get("cfid") + "_" + get("cftoken");
    }
}

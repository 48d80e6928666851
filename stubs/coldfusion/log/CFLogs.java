// Stand-in for the host server's logs: each log hands its entries on to java.util.logging.
package coldfusion.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CFLogs {

    public static final CFLogs SERVER_LOG = new CFLogs("server");
    public static final CFLogs SECURITY_LOG = new CFLogs("security");

    private final Logger logger;

    private CFLogs(String name) {
        logger = Logger.getLogger(name);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void info(String message) {
        logger.info(message);
    }
}

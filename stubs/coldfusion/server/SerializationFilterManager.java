// Stand-in for the host server's SerializationFilterManager: it keeps a log entry on one line.
package coldfusion.server;

public class SerializationFilterManager {

    /**
     * Replaces CR, LF and the other control characters with '_'.
     */
    public static String sanitizeForLog(String text) {
        return text.replaceAll("\\p{Cntrl}", "_");
    }
}

// Stand-in for the host server's SessionMemoryMonitor: the type only.
package coldfusion.monitor.memory;

public class SessionMemoryMonitor {
}

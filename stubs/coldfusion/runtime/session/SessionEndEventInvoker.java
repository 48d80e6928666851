// Stand-in for the host server's SessionEndEventInvoker: the type only.
package coldfusion.runtime.session;

public class SessionEndEventInvoker {
}

// Stand-in for the host server's SessionKeyObject: the type only.
package coldfusion.runtime;

public class SessionKeyObject {
}

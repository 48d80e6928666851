// Stand-in for the host server's ServiceFactory: it hands out the host's one runtime service.
package coldfusion.server;

import coldfusion.runtime.RuntimeServiceImpl;

public class ServiceFactory {

    private static final RuntimeServiceImpl runtimeService = new RuntimeServiceImpl();

    public static RuntimeServiceImpl getRuntimeService() {
        return runtimeService;
    }
}

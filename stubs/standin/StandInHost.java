// Stand-in for the host application (Jira, Confluence or Bitbucket): builds the host's services
// from the other stand-ins in stubs/ and serves the plug-in's servlet with Jetty on 127.0.0.1.
package standin;

import com.atlassian.cache.CacheManager;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.directory.InMemoryDirectoryManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.valvotra.scim.atlassian.ScimServlet;
import com.valvotra.scim.atlassian.hostapp.BitbucketScimHostApp;
import com.valvotra.scim.atlassian.hostapp.ConfluenceScimHostApp;
import com.valvotra.scim.atlassian.hostapp.ScimHostApp;
import com.valvotra.scim.atlassian.hostapp.ScimJiraHostApp;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Usage: StandInHost PORT. System properties: scim.host (jira, the default, confluence or
 * bitbucket), scim.hostVersion (Confluence's version, default 7.19.0), scim.cacheDir (default a new
 * temporary folder), scim.linkUsersOnCreate (default true).
 */
public final class StandInHost {
    private static final long DIRECTORY_ID = 1L;

    private StandInHost() {}

    public static void main(String[] args) throws Exception {
        String cacheDir = System.getProperty("scim.cacheDir");
        File cacheFolder = cacheDir != null ? new File(cacheDir) : Files.createTempDirectory("scim-cache").toFile();
        Server server = start(Integer.parseInt(args[0]), hostApp(System.getProperty("scim.host", "jira"),
                        System.getProperty("scim.hostVersion", "7.19.0"), new InMemoryDirectoryManager(DIRECTORY_ID)),
                cacheFolder, Boolean.parseBoolean(System.getProperty("scim.linkUsersOnCreate", "true")));
        System.out.println("SCIM endpoint: http://127.0.0.1:" + port(server) + "/scim/{tenant}/v2/Users, cache files in " + cacheFolder);
        server.join();
    }

    public static ScimHostApp hostApp(String name, String version, InMemoryDirectoryManager directoryManager) {
        switch (name) {
            case "confluence":
                return new ConfluenceScimHostApp(directoryManager, version);
            case "bitbucket":
                return new BitbucketScimHostApp(directoryManager);
            default:
                return new ScimJiraHostApp(directoryManager);
        }
    }

    /**
     * Starts Jetty with the servlet under /scim/*; port 0 picks a free port.
     */
    public static Server start(int port, ScimHostApp hostApp, File cacheFolder, boolean linkUsersOnCreate) throws Exception {
        Directory directory = () -> DIRECTORY_ID;
        ScimServlet servlet = new ScimServlet(new TransactionTemplate(), directory, hostApp, new CacheManager(), cacheFolder, linkUsersOnCreate);
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(servlet), "/scim/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static int port(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }
}

// Stands in for a Solr install's start script (the Solr itself is real, solr-core 9.10.1): runs Solr on
// 127.0.0.1 in embedded Jetty, with the SmartDoc core from the configset shipped under solr/ in the resources.
// Usage: SmartDocSolr PORT [SOLR_HOME]   (the core is then at http://127.0.0.1:PORT/solr/smartdoc/)
package stubs.solr;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.apache.solr.servlet.CoreContainerProvider;
import org.apache.solr.servlet.SolrDispatchFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class SmartDocSolr
{
	public static final String CORE = "smartdoc";
	private static final String[] FILES = { "solr.xml", CORE + "/conf/solrconfig.xml", CORE + "/conf/schema.xml" };

	private final Server server;

	/** Starts Solr on 127.0.0.1:port (0 picks a free port) with its home in solrHome (filled when empty). */
	public SmartDocSolr(int port, Path solrHome) throws Exception
	{
		for (String name : FILES)
		{
			Path target = solrHome.resolve(name);
			if (Files.exists(target)) continue;
			Files.createDirectories(target.getParent());
			try (InputStream in = SmartDocSolr.class.getResourceAsStream("/solr/" + name))
			{
				Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Path core = solrHome.resolve(CORE + "/core.properties");
		if (!Files.exists(core)) Files.writeString(core, "name=" + CORE + "\n");
		System.setProperty("solr.solr.home", solrHome.toAbsolutePath().toString());
		if (System.getProperty("solr.log.dir") == null) System.setProperty("solr.log.dir", solrHome.resolve("logs").toAbsolutePath().toString());
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/solr");
		context.setAttribute(SolrDispatchFilter.SOLRHOME_ATTRIBUTE, solrHome.toAbsolutePath().toString());
		context.addEventListener(new CoreContainerProvider());
		context.addFilter(SolrDispatchFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		server.setHandler(context);
		server.start();
		// the core loads in the background: wait until it answers a ping
		for (int i = 0; i < 600; i++)
		{
			HttpURLConnection ping = (HttpURLConnection)new URL(getCoreURL() + "admin/ping").openConnection();
			if (ping.getResponseCode() == 200) return;
			ping.disconnect();
			Thread.sleep(100);
		}
		throw new IllegalStateException("Solr core " + CORE + " did not start");
	}

	public int getPort()
	{
		return ((ServerConnector)server.getConnectors()[0]).getLocalPort();
	}

	/** The URL of the SmartDoc core. */
	public String getCoreURL()
	{
		return "http://127.0.0.1:" + getPort() + "/solr/" + CORE + "/";
	}

	public void stop() throws Exception
	{
		server.stop();
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length == 0)
		{
			System.err.println("Usage: SmartDocSolr PORT [SOLR_HOME]");
			System.exit(2);
		}
		Path home = args.length > 1 ? Paths.get(args[1]) : Files.createTempDirectory("smartdoc-solr");
		SmartDocSolr solr = new SmartDocSolr(Integer.parseInt(args[0]), home);
		System.out.println("Solr home " + home.toAbsolutePath() + ", core at " + solr.getCoreURL());
	}
}

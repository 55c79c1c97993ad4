// Stand-in for the servlet container the web application (src/main/webapp, WEB-INF/web.xml) is deployed in:
// serves it with Jetty on 127.0.0.1, the servlets loaded from this program's class path.
// Usage: WebApp [port [webapp folder]]   (8080 and src/main/webapp by default; port 0 picks a free one)
package stubs.web;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

public final class WebApp
{
	private WebApp()
	{
	}

	public static void main(String[] args) throws Exception
	{
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "src/main/webapp");
		System.out.println("Serving on " + getURL(server));
		server.join();
	}

	public static Server start(int port, String folder) throws Exception
	{
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		WebAppContext context = new WebAppContext(folder, "/");
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		return server;
	}

	public static String getURL(Server server)
	{
		return "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/";
	}
}

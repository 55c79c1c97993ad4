/*
 * Checks the Velocity plugin's script API against a JDK HttpServer that is started before each
 * test on a free local port. Its endpoints answer JSON, XML, text, four bytes and an HTTP 500, and
 * an upload endpoint records each request's content type, Authorization header and body in posts.
 * host writes a message bundle and starts a host with the solution name, config folder and any
 * extra settings, and config writes shop.json with services pointing at those endpoints. run
 * evaluates one script and always shuts its host down, so each call needs a fresh host. The
 * session test also mounts servlets on the host, then on a Jetty web app.
 */
package net.galsavex.servoy.plugin.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galsavex.servoy.plugin.velocityreport.util.WildCardMatcher;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Host;
import stubs.host.HostTest;
import stubs.web.WebApp;

class VelocityPluginTest
{
	@TempDir
	Path dir;
	HttpServer http;
	String base;
	/**
	 * Holds the upload requests in arrival order, as "type|authorization|body".
	 */
	final List<String> posts = new ArrayList<String>();

	@BeforeEach
	void startEndpoints() throws IOException
	{
		// Port 0 lets the system pick a free port, which is read back into base.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The query minus "city=" is put into the answer, so "?city=Paris" gives a city of "Paris"
		// and no query gives an empty one.
		answer("/json", "application/json", "{\"city\": \"%s\", \"temp\": 21.5}");
		answer("/xml", "text/xml", "<weather><city>%s</city><temp>19</temp></weather>");
		answer("/text", "text/plain", "hello %s");
		http.createContext("/bin", ex -> send(ex, 200, new byte[] { 0, 1, 2, (byte)250 }));
		http.createContext("/fail", ex -> send(ex, 500, "broken".getBytes()));
		http.createContext("/upload", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			// The body is decoded as ISO-8859-1 so each byte, including the file's, maps to one
			// character.
			posts.add(ex.getRequestHeaders().getFirst("Content-Type") + "|" + ex.getRequestHeaders().getFirst("Authorization") + "|" + body);
			// The reply counts the posts so far, so the first upload answers "received 1".
			send(ex, 200, ("received " + posts.size()).getBytes());
		});
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	private void answer(String path, String type, String format)
	{
		http.createContext(path, ex -> {
			String q = ex.getRequestURI().getQuery();
			ex.getResponseHeaders().add("Content-Type", type);
			send(ex, 200, String.format(format, q == null ? "" : q.replace("city=", "")).getBytes(StandardCharsets.UTF_8));
		});
	}

	private static void send(com.sun.net.httpserver.HttpExchange ex, int status, byte[] body) throws IOException
	{
		// The exact body length is sent; all bodies here are non-empty.
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	@AfterEach
	void stopEndpoints()
	{
		http.stop(0);
	}

	/**
	 * serverWeather's url "json" is a value that a later test replaces with the real endpoint.
	 */
	private void config(String title) throws IOException
	{
		Files.writeString(dir.resolve("shop.json"), "{ \"title\": \"" + title + "\", \"services\": {" +
			"\"weather\": { \"url\": \"" + base + "/json\", \"params\": { \"city\": \"string\" }, \"returns\": { \"data\": \"json\" } }," +
			"\"weatherXml\": { \"url\": \"" + base + "/xml\", \"returns\": { \"data\": \"xml\" } }," +
			"\"greeting\": { \"url\": \"" + base + "/text\", \"returns\": { \"result\": \"string\" } }," +
			"\"logo\": { \"url\": \"" + base + "/bin\", \"binaryResult\": true, \"defaultResultKey\": \"image\", \"returns\": { \"image\": \"bytes\" } }," +
			"\"fails\": { \"url\": \"" + base + "/fail\" }," +
			"\"serverWeather\": { \"url\": \"json\", \"serverSide\": true, \"returns\": { \"city\": \"string\", \"temp\": \"number\" } } } }");
	}

	/**
	 * Settings are key/value pairs; extra pairs are appended after the defaults.
	 */
	private Host host(String... more) throws Exception
	{
		Files.writeString(dir.resolve("messages.properties"), "shop.title=The shop\n");
		List<String> s = new ArrayList<String>(List.of("solution.name", "shop", "velocityreport.configFolder", dir.toString(), "i18n.messages",
			dir.resolve("messages.properties").toString()));
		s.addAll(List.of(more));
		return HostTest.start(s.toArray(new String[0]));
	}

	/**
	 * The host is shut down in finally, even when the script throws.
	 */
	private static String run(Host host, String script) throws Exception
	{
		try
		{
			return String.valueOf(host.run(script, "test.js"));
		}
		finally
		{
			host.shutdown();
		}
	}

	@Test
	void responsesAndCookiesCarryWhatTheScriptSet() throws Exception
	{
		File f = dir.resolve("report.pdf").toFile();
		Files.writeString(f.toPath(), "x");
		// A plain response reads as "Context", forward and bytes responses read as descriptions,
		// and both createResponse(null) and an empty cookie read as empty strings, giving the two
		// trailing empty fields.
		String script = "var v = plugins.Velocity; var out = [];" +
			"var ro = v.createResponse({ a: 1 }, 'page.html', true); ro.addHeader('X-A', 'b');" +
			"var c = v.createCookie('lang', 'en fr;x'); c.maxAge = 60; c.path = '/shop'; ro.addCookie(c);" +
			"out.push(ro.responseType, ro.template, ro.inline, ro.context.a, ro.getHeader('X-A'), ro.getCookie('lang').value, ro.getCookie('lang').maxAge, ro.getCookie('lang').path);" +
			"out.push(v.createRedirectResponse('/login').URL, v.createForwardResponse('/other'), v.createBytesResponse(new java.lang.String('ab').getBytes(), 'text/plain'));" +
			"var fr = v.createFileResponse(plugins.file.convertToJSFile('" + f.getAbsolutePath().replace("\\", "/") + "'), 'application/pdf', true);" +
			"out.push(fr.file.name, fr.mimeType, fr.deleteAfterServe, v.createErrorResponse(404, 'Not found', '/help').errorLink);" +
			"out.push(v.createResponse(null), v.createCookie('empty', ''));" +
			"out.join('|')";
		assertEquals("Context|page.html|true|1|b|en fr;x|60|/shop|/login|Forward to /other|Return byte[] using 'text/plain' mimeType|report.pdf|application/pdf|true|/help||",
			run(host(), script));
	}

	@Test
	void multipartPostSendsBothPartsSyncAndWithCallback() throws Exception
	{
		File f = dir.resolve("a.bin").toFile();
		Files.write(f.toPath(), "FILEDATA".getBytes());
		Host host = host();
		// The text part is given as an i18n key and arrives as "The shop", and related makes the
		// content type multipart/related. Only the first post passes credentials.
		String script = "var v = plugins.Velocity; var mm = v.createMimeMultipart(); mm.addText('note', 'i18n:shop.title');" +
			"mm.addFile('doc', plugins.file.convertToJSFile('" + f.getAbsolutePath().replace("\\", "/") + "'), 'application/pdf'); mm.related = true;" +
			"var sync = v.postMimeRequest('" + base + "/upload', mm, 'user', 'secret'); var late = null, failed = null;" +
			"v.postMimeRequest('" + base + "/upload', mm, function(r, e) { late = r + '|' + e; });" +
			"v.postMimeRequest('" + base + "/fail', mm, function(r, e) { failed = r + '|' + e; });";
		try
		{
			host.run(script, "test.js");
			// This run reads variables set by the first run, so both runs share one script scope.
			// The callbacks get (result, error): the upload callback gives "received 2|null", a
			// synchronous post to /fail gives null, and the /fail callback gives null plus an
			// error carrying "HTTP 500: broken".
			String result = String.valueOf(host.run("sync + '|' + late + '|' + v.postMimeRequest('" + base + "/fail', mm) + '|' + failed", "t"));
			assertTrue(result.startsWith("received 1|received 2|null|null|null|") && result.contains("HTTP 500: broken"), result);
		}
		finally
		{
			host.shutdown();
		}
		String first = posts.get(0);
		assertTrue(first.startsWith("multipart/related; boundary="), first);
		assertTrue(first.contains("|Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes()) + "|"), first);
		assertTrue(first.matches("(?s).*name=\"note\".*The shop.*name=\"doc\"; filename=\"a.bin\".*application/pdf.*FILEDATA.*"), first);
		// The second post, made with a callback and no credentials, carried no Authorization
		// header.
		assertTrue(posts.get(1).contains("|null|"), posts.get(1));
	}

	@Test
	void invokeServiceReadsJsonXmlTextAndBinaryResults() throws Exception
	{
		config("Shop");
		String script = "var v = plugins.Velocity; var r = [];" +
			"r.push(JSON.stringify(v.invokeService('weather', { city: 'Paris', extra: 1 })), JSON.stringify(v.invokeService('weatherXml', { city: 'Rome' })));" +
			"r.push(JSON.stringify(v.invokeService('greeting', { city: 'Ann' })), v.invokeService('logo').image.length);" +
			"r.join('\\n')";
		// Results go under the key named in returns. XML becomes an object under its root element
		// with temp as a number, and the logo's bytes go under its defaultResultKey, four bytes
		// long. The city comes back as "Paris" alone, so only city=Paris was sent.
		assertEquals("{\"data\":{\"temp\":21.5,\"city\":\"Paris\"}}\n{\"data\":{\"weather\":{\"temp\":19,\"city\":\"Rome\"}}}\n{\"result\":\"hello Ann\"}\n4",
			run(host(), script));
	}

	@Test
	void aValueThatDoesNotConvertIsReportedAmongSeveralReturns() throws Exception
	{
		// Both returns are declared as numbers: temp converts, city "Paris" does not, and the
		// failure is reported in exception while temp is still set.
		Files.writeString(dir.resolve("shop.json"), "{ \"services\": { \"weather\": { \"url\": \"" + base + "/json\", \"returns\": { \"temp\": \"number\", \"city\": \"number\" } } } }");
		assertEquals("21.5|java.lang.NumberFormatException: For input string: \"Paris\"",
			run(host(), "var r = plugins.Velocity.invokeService('weather', { city: 'Paris' }); r.temp + '|' + r.exception"));
	}

	@Test
	void invokeServiceServerSideWithCallbackAndErrors() throws Exception
	{
		config("Shop");
		Host host = host();
		try
		{
			host.run("var v = plugins.Velocity; var late = null; v.invokeService('weather', { city: 'Oslo' }, function(r) { late = r.data.city; });", "test.js");
			// The callback has already run by the time the second script reads late.
			assertEquals("Oslo", String.valueOf(host.run("late", "t")));
		}
		finally
		{
			host.shutdown();
		}
		int port;
		// The socket is closed again before the host starts, so the host can bind that free port.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		// The placeholder url of serverWeather is rewritten to the real JSON endpoint.
		Files.writeString(dir.resolve("shop.json"), Files.readString(dir.resolve("shop.json")).replace("\"url\": \"json\"", "\"url\": \"" + base + "/json\""));
		String script = "var v = plugins.Velocity; var s = v.invokeService('serverWeather', { city: 'Rome' });" +
			"[s.city, s.temp + 1, v.invokeService('fails').exception, v.invokeService('nosuch').exception].join('|')";
		String result = run(host("host.port", String.valueOf(port)), script);
		// temp comes back as a number, so 21.5 + 1 gives 22.5; a 500 answer becomes an IOException
		// naming the service, and an unknown service gives some java.lang exception.
		assertTrue(result.startsWith("Rome|22.5|java.io.IOException: Service fails answered HTTP 500|java.lang."), result);
	}

	@Test
	void getConfigIsCachedUntilTheFileChanges() throws Exception
	{
		config("Shop");
		Host host = host();
		try
		{
			// Two calls return the same object, so === is true.
			assertEquals("Shop|true", String.valueOf(host.run("var v = plugins.Velocity; var c = v.getConfig(); c.title + '|' + (c === v.getConfig())", "test.js")));
			File file = dir.resolve("shop.json").toFile();
			long before = file.lastModified();
			config("New shop");
			// The timestamp is moved 5 seconds ahead so the change is seen even when the rewrite
			// falls within the file system's timestamp resolution.
			file.setLastModified(before + 5000);
			assertEquals("New shop|false", String.valueOf(host.run("v.getConfig().title + '|' + (c === v.getConfig())", "t")));
		}
		finally
		{
			host.shutdown();
		}
	}

	/**
	 * The same class is mounted as a servlet and, in the web.xml, as a session listener.
	 */
	private static final String VELOCITY_SESSION = "net.galsavex.servoy.plugin.velocityreport.server.VelocitySessionServlet";

	/** A servlet of the web application that opens a session and answers its id. */
	public static class OpenSession extends HttpServlet
	{
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
		{
			// getSession(true) creates the session, so the id printed is valid on this server.
			resp.getWriter().print(req.getSession(true).getId());
		}
	}

	@Test
	void isSessionValidAsksTheServerSessionEndpoint() throws Exception
	{
		int port;
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		// Each "host.servlet.<path>" pair mounts a servlet class on the host's port, and serverURL
		// points the plugin at that same port.
		Host host = host("host.port", String.valueOf(port), "velocityreport.serverURL", "http://127.0.0.1:" + port,
			"host.servlet./velocity-session/*", VELOCITY_SESSION,
			"host.servlet./open/*", OpenSession.class.getName());
		String id;
		try (InputStream in = new URL("http://127.0.0.1:" + port + "/open/").openStream())
		{
			id = new String(in.readAllBytes());
		}
		assertEquals("true|false", run(host, "plugins.Velocity.isSessionValid('" + id + "') + '|' + plugins.Velocity.isSessionValid('madeup')"));

		// deployed by a web.xml, the session listener and the servlet are two instances
		String servlets = "";
		for (String[] s : new String[][] { { "session", VELOCITY_SESSION, "/velocity-session/*" }, { "open", OpenSession.class.getName(), "/open/*" } })
			servlets += "<servlet><servlet-name>" + s[0] + "</servlet-name><servlet-class>" + s[1] + "</servlet-class></servlet><servlet-mapping><servlet-name>" + s[0] +
				"</servlet-name><url-pattern>" + s[2] + "</url-pattern></servlet-mapping>";
		Files.writeString(Files.createDirectories(dir.resolve("webapp/WEB-INF")).resolve("web.xml"), "<web-app version=\"3.1\"><listener><listener-class>" +
			VELOCITY_SESSION + "</listener-class></listener>" + servlets + "</web-app>");
		// Port 0 again picks a free port, and getURL ends with a slash, as "open/" is appended
		// directly.
		Server webapp = WebApp.start(0, dir.resolve("webapp").toString());
		try (InputStream in = new URL(WebApp.getURL(webapp) + "open/").openStream())
		{
			id = new String(in.readAllBytes());
			assertEquals("true|false", run(host("velocityreport.serverURL", WebApp.getURL(webapp)),
				"plugins.Velocity.isSessionValid('" + id + "') + '|' + plugins.Velocity.isSessionValid('madeup')"));
		}
		finally
		{
			webapp.stop();
		}
	}

	@Test
	void i18nPrefixIsResolvedFromTheHostMessages() throws Exception
	{
		// The prefix is matched without regard to case, and text without it comes back unchanged.
		assertEquals("The shop|The shop|plain", run(host(),
			"var v = plugins.Velocity; [v.getStringIfPrefix('i18n:shop.title'), v.getStringIfPrefix('I18N:shop.title'), v.getStringIfPrefix('plain')].join('|')"));
	}

	@Test
	void wildCardPatternWithoutTrailingStarEndsOnTheLastPlaceOfItsLastPiece()
	{
		// Without a trailing star the last piece must match at the end of the text, so the "cd"
		// right after "ab" is not enough and the final "cd" is the one matched.
		assertTrue(new WildCardMatcher("ab*cd").matches("abcdxcd"));
		assertTrue(new WildCardMatcher("*cd").matches("cdxcd"));
	}
}

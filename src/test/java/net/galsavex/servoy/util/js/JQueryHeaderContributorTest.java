/*
 * Starts a host as a web client, runs the example jquery.js script, and walks the web client's
 * pages over HTTP to fetch the scripts its header contributors add. A cookie-keeping client
 * carries the session from the first page, through the Ajax call, to the redirected page. That
 * page's script tags name the jQuery and blockUI resources, which are then downloaded and checked.
 */
package net.galsavex.servoy.util.js;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import stubs.host.Host;
import stubs.host.HostTest;

/** The example's web client page over HTTP: Run adds both header contributors through the page contributor. */
class JQueryHeaderContributorTest
{
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	/** The body, one char a byte. */
	private String get(String url, boolean ajax) throws Exception
	{
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
		// The Wicket-Ajax header makes the server answer as to an Ajax call, and that answer
		// carries the redirect inside CDATA.
		if (ajax) b.header("Wicket-Ajax", "true");
		HttpResponse<byte[]> r = http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, r.statusCode(), url);
		// ISO-8859-1 maps each byte to one char, so the body compares byte for byte with the
		// resource read the same way.
		return new String(r.body(), StandardCharsets.ISO_8859_1);
	}

	@Test
	void pageWithBothContributorsReferencesAndServesJQueryAndBlockUI() throws Exception
	{
		Host host = HostTest.start("application.type", "5");
		try
		{
			host.run(Files.readString(Path.of("examples/jquery.js")), "jquery.js");
			String base = host.getServerURL() + "servoy-webclient/";
			String run = HostTest.find("wicketAjaxGet\\('[^?]*(\\?[^']*)'", get(base, false));
			String page = get(base + HostTest.find("<redirect><!\\[CDATA\\[([^\\]]*)", get(base + run, true)), false);
			String jquery = get(base + HostTest.find("src=\"(resources/[^\"]*/jquery-1\\.3\\.2\\.min\\.js)\"", page), false);
			assertEquals(new String(JQueryHeaderContributor.class.getResourceAsStream("jquery-1.3.2.min.js").readAllBytes(), StandardCharsets.ISO_8859_1), jquery);
			assertTrue(jquery.startsWith("/*! jQuery v1.7.2"));
			// served without its comments
			assertTrue(get(base + HostTest.find("src=\"(resources/[^\"]*/jquery\\.blockUI\\.js)\"", page), false).contains("$.blockUI = function"));
		}
		finally
		{
			host.shutdown();
		}
	}
}

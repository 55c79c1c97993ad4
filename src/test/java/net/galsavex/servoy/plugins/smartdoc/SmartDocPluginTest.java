/*
 * Drives the smartdoc plug-in from scripts in one host shared by every test. The host talks to a
 * local Solr core and saves submitted files into a store folder under the class's temporary
 * directory. Host and Solr start once, so the index and the store keep documents from earlier
 * tests. The searched words appear in no other test's documents, so each result doesn't depend on
 * test order. The helpers build script snippets: file makes a document object, submit runs a
 * submit and collects each callback's result, and found lists the ids a query matches.
 */
package net.galsavex.servoy.plugins.smartdoc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.galsavex.servoy.plugins.smartdoc.server.ISmartDocServerService;
import net.galsavex.servoy.plugins.smartdoc.utils.SmartDocUtils;

import stubs.host.Host;
import stubs.host.HostTest;
import stubs.solr.SmartDocSolr;

/** Script -> client plug-in -> server service -> a real Solr and the save folder. */
class SmartDocPluginTest
{
	@TempDir
	static Path dir;
	static SmartDocSolr solr;
	static Host host;

	@BeforeAll
	static void start() throws Exception
	{
		solr = new SmartDocSolr(0, dir.resolve("solr"));
		// The host takes key/value property pairs: Solr indexing on, the core URL of this Solr,
		// and the store folder where submitted files are kept.
		host = HostTest.start("smartdoc.useSolr", "true", "smartdoc.solrURL", solr.getCoreURL(), "smartdoc.saveFolder", dir.resolve("store").toString());
	}

	@AfterAll
	static void stop() throws Exception
	{
		host.shutdown();
		solr.stop();
	}

	static String run(String script) throws Exception
	{
		// String.valueOf turns a null script result into "null" instead of throwing.
		return String.valueOf(host.run(script, "test.js"));
	}

	static Path write(String name, String text) throws Exception
	{
		return Files.writeString(dir.resolve(name), text);
	}

	/** Submits the documents (a JS array literal) and returns "errorCode:id:message" of each callback. */
	static String submit(String documents, String options) throws Exception
	{
		// Script variables live on between host.run calls, so the second run can read results. The
		// helper counts on every callback having fired by the time the first run returns. options
		// is spliced in after the documents and must begin with a comma when it is not empty. A
		// good document with id t1 records "0:t1:null".
		run("var results = []; plugins.smartdoc.submit({documents: " + documents + options +
			", callback: function(r) { results.push(r.errorCode + ':' + r.getValue('id') + ':' + r.errorMessage); }});");
		return run("results.join('|')");
	}

	static String file(String id, Path path)
	{
		// The path need not exist; the missing-file test passes one that doesn't.
		return "{id: '" + id + "', file: plugins.file.convertToJSFile('" + path + "')}";
	}

	static String found(String query)
	{
		// Maps the docs to their ids and joins them with commas. No match gives an empty string,
		// and two matches give "a,b" in Solr's order.
		return "plugins.smartdoc.query({query: '" + query + "'}).response.docs.map(function(d) { return d.id; }).join(',')";
	}

	@Test
	void submittedTextAndHtmlAreFoundEachByItsOwnWord() throws Exception
	{
		Path text = write("report.txt", "The quarterly zanzibar figures.");
		Path html = write("garden.html", "<html><head><title>Greenhouse</title></head><body><p>Orchids bloom.</p></body></html>");
		// The callbacks come back in submission order, each with error code 0 and no message.
		assertEquals("0:t1:null|0:h1:null", submit("[" + file("t1", text) + ", " + file("h1", html) + "]", ""));
		assertEquals("t1", run(found("zanzibar")));
		assertEquals("h1", run(found("orchids")));
		// The HTML title element ends up in the title field, read here by querying the id.
		assertEquals("Greenhouse", run("plugins.smartdoc.query({query: 'id:h1'}).response.docs[0].title"));
	}

	@Test
	void queryGivesHighlightingFacetsFiltersSortAndRows() throws Exception
	{
		submit("[" + file("q1", write("q1.txt", "walrus one")) + ", " + file("q2", write("q2.txt", "walrus two")) + ", " +
			file("q3", write("q3.html", "<p>walrus three</p>")) + "]", "");
		run("var a = plugins.smartdoc.query({query: 'walrus', highlight: true, highlightFields: 'content', highlightPre: '[', highlightPost: ']'," +
			" facet: true, facets: 'extension', filters: 'extension:txt', sortBy: 'id desc', rows: 1});");
		// The txt filter leaves q1 and q2, so numFound is 2, and rows 1 with id descending returns
		// only q2. The hit is wrapped in the given brackets. Facets are counted inside the
		// filtered set, which gives txt 2 and html 0.
		assertEquals("2|q2|[walrus] two", run("a.response.numFound + '|' + a.response.docs.map(function(d) { return d.id; }) + '|' + a.highlighting.q2.content[0].trim()"));
		assertEquals("txt,2,html,0", run("a.facet_counts.facet_fields.extension.join(',')"));
	}

	@Test
	void removeMakesADocumentUnfindableAndDeletesItsStoredFile() throws Exception
	{
		submit("[" + file("r1", write("r1.txt", "capybara alpha")) + ", " + file("r2", write("r2.txt", "capybara beta")) + "]", "");
		// remove takes the id and the stored file name, and drops both the index entry and the
		// file under store.
		assertEquals("true", run("plugins.smartdoc.remove('r1', 'r1.txt')"));
		assertEquals("r2", run(found("capybara")));
		assertFalse(Files.exists(dir.resolve("store/r1.txt")));
		assertTrue(Files.exists(dir.resolve("store/r2.txt")));
	}

	@Test
	void removeAllEmptiesTheIndexAndTheSaveFolder() throws Exception
	{
		submit("[" + file("a1", write("a1.txt", "ibex")) + "]", "");
		assertEquals("true|0", run("plugins.smartdoc.removeAll() + '|' + plugins.smartdoc.query({query: '*:*'}).response.numFound"));
		// The save folder itself stays but holds no files.
		assertEquals(0, dir.resolve("store").toFile().list().length);
	}

	@Test
	void stopProcessEndsTheSubmitBeforeItsNextDocument() throws Exception
	{
		StringBuilder docs = new StringBuilder("[");
		for (int i = 0; i < 20; i++)
			docs.append(i == 0 ? "" : ", ").append(file("k" + i, write("k" + i + ".txt", "kiwi " + i)));
		// The first callback calls stopProcess. The test asserts only that some but not all twenty
		// callbacks ran, so the exact stopping point is left open.
		run("var count = 0; plugins.smartdoc.submit({documents: " + docs + "], callback: function(r) { count++; plugins.smartdoc.stopProcess(); }});");
		int count = Integer.parseInt(run("'' + count"));
		assertTrue(count > 0 && count < 20, "callbacks: " + count);
	}

	@Test
	void getFileURLDownloadsTheStoredBytesToItsClientOnly() throws Exception
	{
		byte[] bytes = "stored original \u00e9".getBytes(StandardCharsets.UTF_8);
		Path path = Files.write(dir.resolve("original.txt"), bytes);
		submit("[" + file("f1", path) + "]", "");
		// The URL names this client's id. The downloaded bytes must equal the file's UTF-8 bytes,
		// non-ASCII character included.
		String url = run("plugins.smartdoc.getFileURL('original.txt')");
		try (InputStream in = new URL(url).openStream())
		{
			assertArrayEquals(bytes, in.readAllBytes());
		}
		// the server checks the client: a made-up client id is refused
		HttpURLConnection bogus = (HttpURLConnection)new URL(url.replaceFirst("clientID=[^&]*", "clientID=bogus")).openConnection();
		assertEquals(403, bogus.getResponseCode());
		// The server service refuses the unknown client id too, by throwing SecurityException from
		// getSaveFolder.
		assertThrows(SecurityException.class, () -> ((ISmartDocServerService)host.getService(SmartDocUtils.SERVICE_NAME)).getSaveFolder("bogus"));
	}

	@Test
	void getFileURLDownloadsAFileWhoseNameHasSpaceAmpersandHashAndPlus() throws Exception
	{
		// Space, ampersand, hash and plus all mean something in a URL, so the download works only
		// if getFileURL encodes the name.
		submit("[" + file("f2", write("a b&c#d+e.txt", "odd name")) + "]", "");
		try (InputStream in = new URL(run("plugins.smartdoc.getFileURL('a b&c#d+e.txt')")).openStream())
		{
			assertEquals("odd name", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void pingIsTrueWithSolrUpAndFalseForAWrongURL() throws Exception
	{
		assertEquals("true", run("plugins.smartdoc.pingSolrServer()"));
		try
		{
			// A URL on port 1 of the loopback address reaches no Solr, so ping must give false
			// rather than throw. The setting stays in the shared host, which is why finally puts
			// the real core URL back.
			assertEquals("false", run("plugins.smartdoc.solrServerURL = 'http://127.0.0.1:1/solr/none/'; plugins.smartdoc.pingSolrServer()"));
		}
		finally
		{
			run("plugins.smartdoc.solrServerURL = '" + solr.getCoreURL() + "'");
		}
	}

	@Test
	void aFileWithAnExtensionNotAcceptedIsAFormatError() throws Exception
	{
		String results = submit("[" + file("x1", write("x1.png", "png")) + ", " + file("x2", write("x2.txt", "okapi")) + "]", ", accepted: ['txt']");
		// With accepted limited to txt, the png gets error code 3, no id and an upper-case
		// extension in the message. The txt after it is still submitted, so one rejection doesn't
		// stop the rest.
		assertTrue(results.startsWith("3:null:PNG file type is not in the list of accepted files!|0:x2:"), results);
	}

	@Test
	void aMissingFileIsAnErrorNotASubmittedDocument() throws Exception
	{
		// A file that doesn't exist gives error code 1 and no id.
		assertTrue(submit("[" + file("m1", dir.resolve("missing.txt")) + "]", "").startsWith("1:null:"));
	}

	@Test
	void submitsInQuickSuccessionEachCallTheirOwnCallback() throws Exception
	{
		Path png = write("c.png", "png");
		// Each of the hundred submits is rejected as a format error. The wrapping function
		// captures its own i, and a hundred distinct values prove that each submit fired its own
		// callback exactly once.
		run("var got = []; for (var i = 0; i < 100; i++) (function(i) { plugins.smartdoc.submit({documents: [" + file("c", png) +
			"], accepted: ['txt'], callback: function(r) { got.push(i); }}); })(i);");
		assertEquals("100 100", run("got.length + ' ' + new Set(got).size"));
	}

	@Test
	void aUrlIsReadWithItsLoginAndABadOneIsReported() throws Exception
	{
		// A local HTTP server on a free port serves one HTML page behind basic authentication. The
		// document with the right login is indexed. The one without a login gets error code 2 with
		// the 401 status.
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/doc.html", exchange -> {
			byte[] page = "<html><body>Pangolin scales</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		}).setAuthenticator(new BasicAuthenticator("docs")
		{
			@Override
			public boolean checkCredentials(String user, String password)
			{
				return user.equals("ann") && password.equals("secret");
			}
		});
		web.start();
		try
		{
			String base = "http://127.0.0.1:" + web.getAddress().getPort() + "/doc.html";
			String results = submit("[{id: 'w1', url: '" + base + "', login: 'ann', password: 'secret'}, {id: 'w2', url: '" + base + "'}]", "");
			assertTrue(results.startsWith("0:w1:null|2:w2:HTTP 401"), results);
			// The page's text is stored in the summary field of the document read from the URL.
			assertEquals("Pangolin scales", run("plugins.smartdoc.query({query: 'pangolin'}).response.docs[0].summary"));
		}
		finally
		{
			web.stop(0);
		}
	}

	@Test
	void aSingleDocumentObjectInsteadOfAnArrayIsSubmitted() throws Exception
	{
		// documents may be a single object instead of an array. The global rule adds a word to the
		// text, so both the original word and the added word find the document.
		assertEquals("0:s1:null", submit(file("s1", write("s1.txt", "axolotl")), ", replaceRules: [{pattern: 'axolotl', replacement: 'axolotl newt'}]"));
		assertEquals("s1|s1", run(found("axolotl") + " + '|' + " + found("newt")));
	}

	@Test
	void emptyDocumentAndRuleObjectsAreSkipped() throws Exception
	{
		// The empty document object and the empty global rule are skipped. The document's own
		// rule, a single object, never matches. The remaining global rule turns yak into gnu.
		assertEquals("0:e1:null", submit("[{}, {id: 'e1', file: plugins.file.convertToJSFile('" + write("e1.txt", "yak") + "'), replaceRules: {pattern: 'zzz'}}]",
			", replaceRules: [{}, {pattern: 'yak', replacement: 'gnu'}]"));
		assertEquals("e1", run(found("gnu")));
	}

	@Test
	void trimAndReplaceRulesApplyBeforeIndexing() throws Exception
	{
		submit("[" + file("p1", write("p1.txt", "red  \t apples\n\n\n   and pears")) + "]",
			", trimUnwantedSpaces: true, replaceRules: [{pattern: 'pears', replacement: 'quinces'}]");
		// Runs of spaces and tabs become one space, runs of newlines one newline, and leading
		// spaces on a line are dropped. Then pears becomes quinces, and the stored content shows
		// both changes.
		assertEquals("red apples\nand quinces|p1", run("var d = plugins.smartdoc.query({query: 'quinces'}).response.docs[0]; d.content + '|' + d.id"));
	}
}

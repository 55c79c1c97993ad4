/*
 * Exercise the MultiFileUploader plugin through the web client over HTTP. start launches a host
 * with a client type and the temporary upload folder, then loads SCRIPT. pressRun loads the page,
 * pulls the Run button's wicketAjaxGet query out of it and sends it as an ajax request. The reply
 * holds the window.open call whose URL carries the callback id m, the folder d and the client id
 * c. upload posts multipart files to the upload service. The tests rebuild the callback URL from
 * the window URL, with p set to the '|'-joined names, to make the script's received function run.
 */
package net.galsavex.servoy.plugins.multifileuploader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Host;
import stubs.host.HostTest;

/** The web client's page over HTTP on 127.0.0.1: its Run button calls onAction, which opens the upload window. */
class MultiFileUploaderPluginTest
{
	/**
	 * result stays 'none' until received runs; it then holds the count and name=size for each
	 * file, or null for an entry with no file, for example "3: a.txt=5 b.txt=11 null".
	 */
	private static final String SCRIPT = "var result = 'none';\n" +
		"function onAction() { plugins.MultiFileUploader.callMultiUpload(received, 'sub'); }\n" +
		"function received(files) { result = files.length + ':';\n" +
		"  for (var i = 0; i < files.length; i++) result += ' ' + (files[i] == null ? null : files[i].name + '=' + files[i].size()); }";

	@TempDir
	Path folder;

	private Host host;
	/**
	 * The cookie manager carries the web session from the page load to the later ajax requests,
	 * which need the same session.
	 */
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();

	@AfterEach
	void stop() throws Exception
	{
		// host is still null when a test fails before start, so there is nothing to shut down.
		if (host != null) host.shutdown();
	}

	private Host start(String type) throws Exception
	{
		host = HostTest.start("application.type", type, "multifileuploader.uploadFolder", folder.toString());
		host.run(SCRIPT, "test.js");
		return host;
	}

	private HttpResponse<String> get(String url, boolean ajax) throws Exception
	{
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
		if (ajax) b.header("Wicket-Ajax", "true");
		return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Opens the web client's page, presses Run and gives the ajax answer with the dynamic script. */
	private String pressRun() throws Exception
	{
		String page = host.getServerURL() + "servoy-webclient/";
		// The regex captures the query of the first wicketAjaxGet call, from its '?' up to the
		// closing quote, and that query is then added to the page URL.
		String run = HostTest.find("wicketAjaxGet\\('[^?]*(\\?[^']*)'", get(page, false).body());
		return get(page + run, true).body();
	}

	/** Presses Run and gives the window URL of the dynamic script. */
	private String openUploadWindow() throws Exception
	{
		return HostTest.find("window.open\\('([^']*)'", pressRun());
	}

	private HttpResponse<String> upload(String dir, String... namesAndTexts) throws Exception
	{
		String boundary = "----boundary42";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Part c is the client id and part d the target folder. The loop takes namesAndTexts as
		// filename and content pairs, so an odd count runs past the array's end.
		String fields = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"c\"\r\n\r\n" + host.getClientID() + "\r\n" +
			"--" + boundary + "\r\nContent-Disposition: form-data; name=\"d\"\r\n\r\n" + dir + "\r\n";
		for (int i = 0; i < namesAndTexts.length; i += 2)
			fields += "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + namesAndTexts[i] +
				"\"\r\nContent-Type: text/plain\r\n\r\n" + namesAndTexts[i + 1] + "\r\n";
		body.write((fields + "--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpRequest post = HttpRequest.newBuilder(URI.create(host.getServerURL() + "servoy-service/multifile/upload"))
			.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
		return http.send(post, HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void callMultiUploadPutsTheUploadWindowWithCallbackAndPathInThePagesScript() throws Exception
	{
		start("5");
		String url = openUploadWindow();
		// The window URL must be relative and name the IMultiFileUploaderPageBehaviorListener,
		// followed by a numeric callback id m (possibly negative), d=sub and this client's id.
		assertTrue(url.matches("\\.\\./servoy-service/multifile/uploader\\.html\\?wicket:interface=[^&]*:IMultiFileUploaderPageBehaviorListener:[^&]*" +
			"&m=-?\\d+&d=sub&c=" + host.getClientID()), url);
		String page = get(host.getServerURL() + "servoy-service/multifile/uploader.html", false).body();
		assertTrue(page.contains("action=\"upload\"") && page.contains("multiple"), page);
	}

	@Test
	void uploadStoresTheFilesInTheUploadFolderAndNowhereElse() throws Exception
	{
		start("5");
		Files.createDirectory(folder.resolve("sub"));
		// The filename with a Windows path is stored under its last part only, b.txt, and the
		// reply lists the stored names joined by '|'.
		HttpResponse<String> r = upload("sub/", "a.txt", "first", "C:\\Users\\me\\b.txt", "second file");
		assertEquals("a.txt|b.txt", r.body());
		assertEquals("first", Files.readString(folder.resolve("sub/a.txt")));
		assertEquals("second file", Files.readString(folder.resolve("sub/b.txt")));
		// A folder of "../" is refused with 403, and no file appears beside the upload folder.
		assertEquals(403, upload("../", "c.txt", "outside").statusCode());
		assertFalse(Files.exists(folder.resolveSibling("c.txt")));
	}

	@Test
	void theCallbackUrlCallsTheScriptWithTheUploadedFilesAsJSFiles() throws Exception
	{
		start("5");
		Files.createDirectory(folder.resolve("sub"));
		Files.writeString(folder.resolveSibling("outside.txt"), "x");
		String window = openUploadWindow();
		assertEquals("a.txt|b.txt", upload("sub/", "a.txt", "first", "b.txt", "second file").body());
		// The window URL up to &d= gives the behaviour query with its m. p is
		// "a.txt|b.txt|../../outside.txt" URL-encoded, and d is "sub/". The sizes 5 and 11 are the
		// byte lengths of "first" and "second file".
		String callback = window.substring(window.indexOf('?'), window.indexOf("&d=")) + "&p=a.txt%7Cb.txt%7C..%2F..%2Foutside.txt&d=sub%2F";
		assertEquals(200, get(host.getServerURL() + "servoy-webclient/" + callback, true).statusCode());
		// a name that leads out of the upload folder gives no file
		assertEquals("3: a.txt=5 b.txt=11 null", host.run("result", "check.js"));
	}

	@Test
	void quotesAmpersandsAndHashesInThePathAndParamsKeepTheWindowScriptWhole() throws Exception
	{
		start("5");
		host.run("function onAction() { plugins.MultiFileUploader.callMultiUpload(received, \"it's & #1\", { title: \"Bob's\" }); }", "quotes.js");
		String script = pressRun();
		// The path reaches the URL percent-encoded (' as %27, space as %20, & as %26, # as %23),
		// while the apostrophe in the title is escaped with a backslash inside the quoted JS
		// string.
		assertTrue(script.contains("&d=it%27s%20%26%20%231&c=" + host.getClientID() + "','uploaderWindow','title=Bob\\'s');"), script);
	}

	@Test
	void aFailingCallbackRunsOnce() throws Exception
	{
		start("5");
		// This received replaces the one from SCRIPT; it counts each call and then throws.
		host.run("var calls = 0; function received(files) { calls++; throw 'failed'; }", "fail.js");
		String window = openUploadWindow();
		get(host.getServerURL() + "servoy-webclient/" + window.substring(window.indexOf('?'), window.indexOf("&d=")) + "&p=a.txt&d=%2F", true);
		assertEquals("1", host.run("'' + calls", "check.js"));
	}

	@Test
	void anUnknownCallbackIdFailsAndCallsNothing() throws Exception
	{
		start("5");
		String window = openUploadWindow();
		// The behaviour query is cut before &m= so that an unknown id, 12345, can be put in its
		// place; the request fails with 500 and result stays 'none'.
		String behaviour = window.substring(window.indexOf('?'), window.indexOf("&m="));
		HttpResponse<String> r = get(host.getServerURL() + "servoy-webclient/" + behaviour + "&m=12345&p=a.txt&d=%2F", false);
		assertEquals(500, r.statusCode());
		assertEquals("none", host.run("result", "check.js"));
		assertTrue(String.valueOf(assertThrows(Exception.class, () -> host.run("plugins.MultiFileUploader.callMultiUpload(null)", "null.js")))
			.contains("You must provide a callback function"));
	}

	@Test
	void otherClientTypesOpenNothingButTellFolderAndVersion() throws Exception
	{
		// With application.type 2 callMultiUpload opens nothing and does not throw even for a null
		// callback. The web client page gives 404, yet getVersion and getUploadFolder still
		// answer.
		start("2");
		assertEquals("opened nothing", host.run("plugins.MultiFileUploader.callMultiUpload(null); plugins.MultiFileUploader.callMultiUpload(received); 'opened nothing'", "t.js"));
		assertEquals(404, get(host.getServerURL() + "servoy-webclient/", false).statusCode());
		assertEquals("1.0.0|" + folder, host.run("plugins.MultiFileUploader.getVersion() + '|' + plugins.MultiFileUploader.getUploadFolder()", "t.js"));
	}
}

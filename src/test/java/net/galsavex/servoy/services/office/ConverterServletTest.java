/*
 * Exercises the office converter servlet, served by Jetty from src/main/webapp, through the JDK
 * HTTP client. Office files are built with POI in the test folder. They are sent as paths in a GET
 * query or a PUT form body, or uploaded as a multipart POST. Path mode answers with a short
 * JSON-like body naming the PDF or an exception, and an upload answers with the PDF itself. PDFBox
 * reads the text back from each PDF. The servlet fixes its allowed folder when it starts, so start
 * points java.io.tmpdir at the test folder for the start-up only.
 */
package net.galsavex.servoy.services.office;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.web.WebApp;

/** The converter served from the web application in Jetty, with the Office stand-in (LibreOffice). */
class ConverterServletTest
{
	private static Server server;
	private static String url;
	private static final HttpClient http = HttpClient.newHttpClient();

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception
	{
		// the converter's folder is the temporary folder when it starts: here the tests' folder
		String tmp = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", dir.toString());
		server = WebApp.start(0, "src/main/webapp");
		// Restored straight after start, so later code in the JVM sees the usual temporary folder.
		System.setProperty("java.io.tmpdir", tmp);
		url = WebApp.getURL(server) + "converter";
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	@Test
	void pathModeWritesEachOfficeTypeAsPdfToAFolderAFileOrBesideTheInput() throws Exception
	{
		File docx = write("letter.docx", out -> { XWPFDocument d = new XWPFDocument(); d.createParagraph().createRun().setText("Dear Word reader"); d.write(out); });
		File xlsx = write("sums.xlsx", out -> { XSSFWorkbook wb = new XSSFWorkbook(); wb.createSheet("S").createRow(0).createCell(0).setCellValue("Excel total"); wb.write(out); });
		File pptx = write("talk.pptx", out -> { XMLSlideShow s = new XMLSlideShow(); XSLFTextBox t = s.createSlide().createTextBox(); t.setAnchor(new Rectangle(50, 50, 400, 80)); t.setText("PowerPoint title"); s.write(out); });

		File folder = dir.resolve("new/folder").toFile();
		// A folder that doesn't exist yet is created, and the PDF takes the input's base name:
		// letter.docx becomes letter.pdf.
		String body = get("?inPath=" + enc(docx.getPath()) + "&outPath=" + enc(folder.getPath()));
		assertPdf(new File(folder, "letter.pdf"), body, "Dear Word reader");

		File named = dir.resolve("other/named.pdf").toFile();
		// PUT sends the same parameters form-encoded in the body. An outPath naming a file writes
		// to that name and creates the missing parent folder.
		body = send(HttpRequest.newBuilder(URI.create(url)).PUT(HttpRequest.BodyPublishers.ofString("inPath=" + enc(xlsx.getPath()) + "&outPath=" + enc(named.getPath()))));
		assertPdf(named, body, "Excel total");

		// An empty outPath writes beside the input, so talk.pptx becomes talk.pdf in the same
		// folder.
		body = get("?inPath=" + enc(pptx.getPath()) + "&outPath=");
		assertPdf(dir.resolve("talk.pdf").toFile(), body, "PowerPoint title");
	}

	@Test
	void pathsOutsideTheConverterFolderAreRefused(@TempDir Path other) throws Exception
	{
		File docx = write("inside.docx", out -> new XWPFDocument().write(out));
		File outside = other.resolve("outside.docx").toFile(), outsidePdf = other.resolve("outside.pdf").toFile();
		Files.copy(docx.toPath(), outside.toPath());
		// An input in another folder is refused with its path in the message, even when it holds a
		// valid document. The two refusal messages differ in spacing before the closing brace, and
		// these exact matches pin both forms.
		assertEquals("{ exception: \"inPath is outside the converter folder: " + outside + "\" }", get("?inPath=" + enc(outside.getPath()) + "&outPath=" + enc(dir.toString())));
		assertEquals("{ exception: \"outPath is outside the converter folder: " + outsidePdf + "\"}",
			send(HttpRequest.newBuilder(URI.create(url)).PUT(HttpRequest.BodyPublishers.ofString("inPath=" + enc(docx.getPath()) + "&outPath=" + enc(outsidePdf.getPath())))));
		// The refused output is never written.
		assertFalse(outsidePdf.exists());
	}

	@Test
	void uploadReturnsThePdfAndLeavesNoTempFiles() throws Exception
	{
		// nanoTime makes the name unique, so the later search for leftover files matches only this
		// upload's files.
		String name = "upload" + System.nanoTime();
		File docx = write(name + ".docx", out -> { XWPFDocument d = new XWPFDocument(); d.createParagraph().createRun().setText("Uploaded text"); d.write(out); });
		String boundary = "----converter-test";
		ByteArrayOutputStream multipart = new ByteArrayOutputStream();
		// The multipart body is built by hand: one part named file with a filename, the raw
		// document bytes, then the closing boundary.
		multipart.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + ".docx\"\r\n" +
			"Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		multipart.write(Files.readAllBytes(docx.toPath()));
		multipart.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpResponse<byte[]> response = http.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
			.POST(HttpRequest.BodyPublishers.ofByteArray(multipart.toByteArray())).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("application/pdf", response.headers().firstValue("Content-Type").orElse(""));
		// The PDF comes back inline, named after the upload with a pdf extension.
		assertEquals("inline; filename=\"" + name + ".pdf\"", response.headers().firstValue("Content-disposition").orElse(""));
		assertTrue(text(response.body()).contains("Uploaded text"));
		// No file whose name contains the unique upload name is left in the current temporary
		// folder.
		assertEquals(0, new File(System.getProperty("java.io.tmpdir")).list((folder, file) -> file.contains(name)).length);
	}

	@Test
	void unknownTypeFailedConversionAndMissingParametersGiveTheExceptionBody() throws Exception
	{
		File txt = write("notes.txt", out -> out.write("plain".getBytes()));
		// GET needs no outPath to reach the type check. A PUT without outPath is refused before
		// converting, as the last check shows.
		assertEquals("{ exception: \"Unknown file type for file notes.txt\" }", get("?inPath=" + enc(txt.getPath())));
		// The extension passes the type check but the content is no valid docx, so the conversion
		// step itself fails.
		File broken = write("broken.docx", out -> out.write("PK\003\004not a zip".getBytes()));
		String body = get("?inPath=" + enc(broken.getPath()));
		assertTrue(body.startsWith("{ exception: \"LibreOffice could not convert"), body);
		assertEquals("{ exception: \"No outPath parameter provided!\"}",
			send(HttpRequest.newBuilder(URI.create(url)).PUT(HttpRequest.BodyPublishers.ofString("inPath=" + enc(broken.getPath())))));
	}

	/**
	 * Lets each test write a document straight into a stream, and unlike Consumer it may throw
	 * checked exceptions.
	 */
	private interface Writer
	{
		void write(OutputStream out) throws Exception;
	}

	private File write(String name, Writer writer) throws Exception
	{
		File file = dir.resolve(name).toFile();
		try (OutputStream out = new FileOutputStream(file))
		{
			writer.write(out);
		}
		return file;
	}

	private static void assertPdf(File pdf, String body, String text) throws Exception
	{
		// Path mode answers with the PDF's absolute path in exactly this form, and the file must
		// also hold the expected text.
		assertEquals("{file:\"" + pdf.getAbsolutePath() + "\"}", body);
		assertTrue(text(Files.readAllBytes(pdf.toPath())).contains(text));
	}

	private static String text(byte[] pdf) throws Exception
	{
		// A PDF starts with the %PDF header. ISO-8859-1 maps each byte to one char, so any bytes
		// decode.
		assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.ISO_8859_1));
		try (PDDocument document = Loader.loadPDF(pdf))
		{
			return new PDFTextStripper().getText(document);
		}
	}

	private static String get(String query) throws Exception
	{
		return send(HttpRequest.newBuilder(URI.create(url + query)));
	}

	private static String send(HttpRequest.Builder request) throws Exception
	{
		// Bodies are read as strings, which fits the short JSON-like answers of path mode. The
		// upload test reads bytes instead.
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	private static String enc(String s)
	{
		// Paths are form-encoded so that separators, spaces and other reserved characters survive
		// in a query or a body.
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}

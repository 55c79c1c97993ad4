/*
 * Posts JSON workbook definitions to the XLS engine servlet in Jetty and reads the returned files
 * back with POI. DEFINITION is a template whose FORMAT and IMAGE words are replaced before
 * sending, so one definition serves both xlsx and xls. A definition can go as a JSON body or as a
 * form-encoded context parameter. Each test then checks one part of the produced workbook, such as
 * values, styles, palette colours, pictures and print areas, or checks the error body for bad
 * input.
 */
package net.galsavex.servoy.servlets.engines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.web.WebApp;

/** The XLS engine served from the web application in Jetty. */
class XLSEngineTest
{
	/**
	 * The Data sheet is a table whose header uses the head style, while its data cells take the
	 * default style, which gives only a colour. Calc holds three integer cells, the last with a
	 * formula, and a row with one image. IMAGE is left bare so that it becomes a JSON string once
	 * it is replaced by a quoted value.
	 */
	private static final String DEFINITION = """
		{"excelFormat": "FORMAT",
		 "styles": {"default": {"color": "#FF0000"},
		            "head": {"font": "Courier New", "size": 14, "weight": "bold", "color": "#123456", "borders": ["top"]}},
		 "sheets": [
		  {"name": "Data", "table": {"headerStyle": "head",
		    "columns": [{"label": "Name", "dataprovider": "name"}, {"label": "Amount", "dataprovider": "amount", "type": "Number"}],
		    "data": [{"name": "apples", "amount": 1.5}, {"name": "pears", "amount": 2}]}},
		  {"name": "Calc", "text": [[{"content": 1, "type": "Integer"}, {"content": 2, "type": "Integer"}, {"content": 3, "type": "Integer", "formula": "A1+B1"}],
		                            [{"content": IMAGE, "type": "Image", "width": 20, "height": 10}]]}]}
		""";

	private static Server server;
	private static String url;
	private static final HttpClient http = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception
	{
		server = WebApp.start(0, "src/main/webapp");
		url = WebApp.getURL(server) + "xlsengine";
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	@Test
	void getAnswersTheVersion() throws Exception
	{
		// A GET with no parameters answers with the engine's version string as text.
		assertEquals("1.4.1", http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body());
	}

	@Test
	void definitionGivesXlsxAndXlsWithValuesStylesPictureAndEachSheetsPrintArea() throws Exception
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 20 by 10 PNG, matching the width and height the definition gives the image cell.
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
		// The image content is the Base64 PNG inside an object tag written with HTML entities,
		// quoted as a JSON string.
		String image = JSONObject.quote("&lt;object type=\"image/png\"&gt;" + Base64.getEncoder().encodeToString(png.toByteArray()) + "&lt;/object&gt;");
		String definition = DEFINITION.replace("IMAGE", image);

		// xlsx as a JSON body, xls as the context parameter
		HttpResponse<byte[]> xlsx = post("application/json", definition.replace("FORMAT", "xlsx"));
		assertEquals("attachment; filename=Export.xlsx", xlsx.headers().firstValue("Content-Disposition").orElse(""));
		// The same definition sent as the form field context, so both ways of sending are covered.
		HttpResponse<byte[]> xls = post("application/x-www-form-urlencoded", "context=" + URLEncoder.encode(definition.replace("FORMAT", "xls"), StandardCharsets.UTF_8));
		assertEquals("application/vnd.ms-excel", xls.headers().firstValue("Content-Type").orElse(""));

		for (HttpResponse<byte[]> response : java.util.List.of(xlsx, xls))
		{
			Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(response.body()));
			Sheet data = wb.getSheet("Data");
			// Row 0 is the header, then one row per data item. Amounts are numeric cells, which
			// POI prints as 2.0 for the value 2.
			assertEquals("Name|Amount|apples|1.5|pears|2.0", data.getRow(0).getCell(0) + "|" + data.getRow(0).getCell(1) + "|" + data.getRow(1).getCell(0) + "|" +
				data.getRow(1).getCell(1) + "|" + data.getRow(2).getCell(0) + "|" + data.getRow(2).getCell(1));
			Font head = wb.getFontAt(data.getRow(0).getCell(0).getCellStyle().getFontIndex());
			assertEquals("Courier New 14 true", head.getFontName() + " " + head.getFontHeightInPoints() + " " + head.getBold());
			// a style that gives only a colour still colours its font
			assertTrue(wb.getFontAt(data.getRow(1).getCell(0).getCellStyle().getFontIndex()).getColor() != Font.COLOR_NORMAL);
			Sheet calc = wb.getSheet("Calc");
			assertEquals("A1+B1", calc.getRow(0).getCell(2).getCellFormula());
			assertEquals(1, wb.getAllPictures().size());
			// Each print area covers exactly the used cells. Data is three rows by two columns,
			// and Calc is three columns (the formula row) by two rows.
			assertEquals("Data!$A$1:$B$3", wb.getPrintArea(0));
			assertEquals("Calc!$A$1:$C$2", wb.getPrintArea(1));
			if (wb instanceof HSSFWorkbook)
			{
				// the new colour takes a palette slot of its own: black (the border colour) stays black
				HSSFWorkbook hssf = (HSSFWorkbook)wb;
				// The palette gives each channel as 16-bit hex with its byte repeated, so #123456
				// reads 1212:3434:5656.
				assertEquals("1212:3434:5656", hssf.getCustomPalette().getColor(head.getColor()).getHexString());
				assertEquals(HSSFColor.BLACK.index, data.getRow(0).getCell(0).getCellStyle().getTopBorderColor());
				assertEquals("0:0:0", hssf.getCustomPalette().getColor(HSSFColor.BLACK.index).getHexString());
			}
		}
	}

	@Test
	void xlsLinksStayBlueBesideNewColours() throws Exception
	{
		// Four new colours are added beside a link column. The link font must still resolve to
		// pure blue, FFFF in the blue channel only.
		String definition = "{\"excelFormat\": \"xls\", \"styles\": {\"a\": {\"color\": \"#123456\"}, \"b\": {\"color\": \"#234567\"}, " +
			"\"c\": {\"color\": \"#345678\"}, \"d\": {\"color\": \"#456789\"}}, \"sheets\": [{\"name\": \"Links\", \"table\": {" +
			"\"columns\": [{\"label\": \"Site\", \"dataprovider\": \"url\", \"type\": \"Link\", \"linkTitle\": \"open\"}], \"data\": [{\"url\": \"http://example.org/\"}]}}]}";
		HSSFWorkbook wb = (HSSFWorkbook)WorkbookFactory.create(new ByteArrayInputStream(post("application/json", definition).body()));
		Font link = wb.getFontAt(wb.getSheet("Links").getRow(1).getCell(0).getCellStyle().getFontIndex());
		assertEquals("0:0:FFFF", wb.getCustomPalette().getColor(link.getColor()).getHexString());
	}

	@Test
	void wrappedTextWithAStyleNotDefined() throws Exception
	{
		// No style named none exists in the definition, yet the wrapped header, data and footer
		// text are all written, the footer on the row after the data.
		String definition = "{\"excelFormat\": \"xlsx\", \"sheets\": [{\"name\": \"S\", \"table\": {\"headerStyle\": \"none\", \"columns\": " +
			"[{\"label\": \"A\\nB\", \"dataprovider\": \"a\", \"wrap\": true, \"style\": \"none\"}], \"data\": [{\"a\": \"x\\ny\"}]}, " +
			"\"footer\": [[{\"content\": \"u\\nv\", \"wrap\": true, \"style\": \"none\"}]]}]}";
		Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(post("application/json", definition).body())).getSheet("S");
		assertEquals("A\nB|x\ny|u\nv", sheet.getRow(0).getCell(0) + "|" + sheet.getRow(1).getCell(0) + "|" + sheet.getRow(2).getCell(0));
	}

	@Test
	void footerImagesOnACenteredRowWithOnlyTemporaryImagesDeleted(@TempDir Path tmp, @TempDir Path other) throws Exception
	{
		Path temp = tmp.resolve("image.png"), kept = other.resolve("kept.png");
		for (Path png : java.util.List.of(temp, kept)) ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
		String base64 = "&lt;object type=\"image/png\"&gt;" + Base64.getEncoder().encodeToString(Files.readAllBytes(kept)) + "&lt;/object&gt;";
		// The footer holds three images: a file in another folder, a file in the temporary folder,
		// and Base64 data. The third centerRows entry falls on row 2, the footer row after the
		// header and one data row.
		String definition = "{\"deleteTempImages\": true, \"sheets\": [{\"name\": \"S\", \"centerRows\": [[], [], [1, 3]], \"table\": {\"columns\": " +
			"[{\"label\": \"A\", \"dataprovider\": \"a\"}], \"data\": [{\"a\": \"x\"}]}, \"footer\": [[{\"content\": " + JSONObject.quote(kept.toString()) +
			", \"type\": \"Image\"}, {\"content\": " + JSONObject.quote(temp.toString()) + ", \"type\": \"Image\"}, {\"content\": " + JSONObject.quote(base64) + ", \"type\": \"Image\"}]]}]}";
		String tmpdir = System.getProperty("java.io.tmpdir");
		// While the request runs, tmpdir points at tmp, so only the image there counts as
		// temporary and is deleted. The file kept in the other folder must survive
		// deleteTempImages.
		System.setProperty("java.io.tmpdir", tmp.toString());
		try
		{
			assertEquals(3, WorkbookFactory.create(new ByteArrayInputStream(post("application/json", definition).body())).getAllPictures().size());
			// the images are deleted in their order once the answer is sent
			for (int i = 0; i < 50 && Files.exists(temp); i++) Thread.sleep(100);
		}
		finally
		{
			System.setProperty("java.io.tmpdir", tmpdir);
		}
		assertFalse(Files.exists(temp));
		assertTrue(Files.exists(kept));
	}

	@Test
	void malformedJsonAndAFailingDefinitionGiveTheExceptionBody() throws Exception
	{
		// Truncated JSON gives the parser's exception class name inside an exception tag.
		String body = new String(post("application/json", "{\"sheets\": [").body(), StandardCharsets.UTF_8);
		assertTrue(body.startsWith("<exception>org.json.JSONException"), body);
		// A definition without sheets fails later with a NullPointerException, and its body is
		// still closed by the tag.
		body = new String(post("application/json", "{\"excelFormat\": \"xlsx\"}").body(), StandardCharsets.UTF_8);
		assertTrue(body.startsWith("<exception>java.lang.NullPointerException") && body.endsWith("</exception>"), body);
	}

	private static HttpResponse<byte[]> post(String type, String body) throws Exception
	{
		// Answers are read as bytes because successful ones are binary workbooks.
		return http.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
			HttpResponse.BodyHandlers.ofByteArray());
	}
}

/*
 * Builds an Excel workbook from a JSON export definition and sends it back over HTTP; a GET only
 * returns the version string as plain text. A POST reads the definition from the "context"
 * parameter or the request body and turns it into nested maps and lists. writeExcelFile then
 * builds an HSSF (.xls) or XSSF (.xlsx) workbook from those maps. For each sheet it writes the
 * "text" rows, the "table" header and data rows, then the "footer" rows. Between these steps a
 * Count object carries the next free row, the widest column count and the per-column image widths.
 * After that it sizes columns, centres images, merges cells and sets up printing. The workbook
 * goes to a temp file that is streamed as an attachment, and any exception is returned instead as
 * an XML-escaped stack trace.
 */
package net.galsavex.servoy.servlets.engines;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galsavex.servoy.servlets.engines.AddDimensionedImage.PictureAndAnchor;
import net.galsavex.servoy.utils.json.JSONObject;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.xmlbeans.impl.util.Base64;

/**
 * Servlet that builds an Excel workbook (xls or xlsx) from a JSON export definition.
 */
public class XLSEngine extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	/**
	 * Returned verbatim by doGet.
	 */
	private static final String version = "1.4.1";
	/**
	 * Size of the copy buffer used by sink (64 KiB).
	 */
	private static final int bufferSize = 65536;
	/**
	 * Default date-time pattern: date, a literal 'T', then time with three-digit milliseconds.
	 */
	private static final String SDF = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	/**
	 * Marks a column with no recorded image width; such columns are auto-sized at the end of
	 * writeExcelFile.
	 */
	private static final Integer MINUS_ONE = new Integer(-1);

	/**
	 * Builds a new SimpleDateFormat per call because SimpleDateFormat instances are not
	 * thread-safe and a servlet may serve requests concurrently. Input not matching SDF throws
	 * ParseException.
	 */
	public static Date parseDate(String sDate) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(SDF);
		return sdf.parse(sDate);
	}

	/**
	 * The content length is the String length, which equals the byte count only because the
	 * version text is ASCII.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		resp.setContentLength(version.length());
		resp.setContentType("text/plain");
		resp.getWriter().write(version);
	}
	
	/**
	 * Either streams the finished workbook and returns, or captures the failure in sw and answers
	 * with an <exception> XML body.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	{
		StringWriter sw = new StringWriter();
		try {
			JSONObject jso = null;
			// A "context" request parameter takes precedence over the request body.
			String context = req.getParameter("context");
			if (context != null) {
				jso = new JSONObject(context);
			} else {
				InputStream sis = req.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// closeIn is false, so the request stream is left for the container to close;
				// closing the byte array stream has no effect.
				sink(sis, baos, false, true);
				String s = baos.toString("UTF-8");
				jso = new JSONObject(s);
			}
			if (jso != null) {
				// The definition may be wrapped in a "context" key as an object, as a JSON string,
				// or as any other value whose toString is JSON; without that key the whole object
				// is the definition.
				Object jsonObject = jso.has("context")?jso.get("context"):jso;
				JSONObject json = null;
				if (jsonObject instanceof JSONObject) json = (JSONObject) jsonObject; 
				else if (jsonObject instanceof String) json = new JSONObject((String)jsonObject);
				else if (jsonObject != null) json = new JSONObject(jsonObject.toString());
				if (json != null) {
					Map<String, Serializable> map = jsonToMap(json);
					Serializable xls = map.get("excelFormat");
					// Only "xlsx", in any case, selects XSSF; a missing or other value produces
					// the legacy .xls format.
					boolean bxlsx = xls != null && xls.toString().equalsIgnoreCase("xlsx");
					String extension = bxlsx?".xlsx":".xls";
					// createTempFile has already created the file, so the check below normally
					// passes.
					File tmpFile = File.createTempFile("exp_", extension);
					if (tmpFile.exists() && tmpFile.canWrite()) {
						OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile));
						List<String> imagesToDelete = new ArrayList<String>();
						// writeExcelFile closes os in its own finally block, so the file is
						// complete before its length is read on the next line.
						writeExcelFile(map, bxlsx, os, imagesToDelete);
						resp.setContentLength((int)tmpFile.length());
						resp.setHeader("Content-Disposition", new StringBuilder("attachment; filename=Export").append(extension).toString());
						if (bxlsx) resp.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
						else resp.setContentType("application/vnd.ms-excel");
						resp.setHeader("Cache-Control", "max-age=0, must-revalidate, proxy-revalidate");
						resp.setHeader("Expires", "0");
						InputStream is = new BufferedInputStream(new FileInputStream(tmpFile));
						OutputStream ros = resp.getOutputStream();
						// The file input stream is closed by sink, while the servlet output stays
						// open and is flushed explicitly.
						sink(is, ros, true, false);
						ros.flush();
						resp.flushBuffer();
						// With deleteTempImages "true", the image files embedded from disk paths
						// are removed. Only files whose canonical path lies inside java.io.tmpdir
						// are deleted; canonicalising resolves ".." and links before the prefix
						// test, so any other path in the list is kept.
						Serializable b = map.get("deleteTempImages");
						if (b != null && b.toString().equalsIgnoreCase("true") && imagesToDelete.size()>0) {
							Path tempFolder = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile().toPath();
							for(Iterator iterator = imagesToDelete.iterator(); iterator.hasNext();) {
								String path = (String)iterator.next();
								File f = new File(path);
								if (f.exists() && f.getCanonicalFile().toPath().startsWith(tempFolder)) {
									f.delete();
								}
							}
						}
						tmpFile.delete();
						return;
					}
				}
				// Reached only when no definition object could be built or the temp file was not
				// writable; the catch below turns this into the exception response.
				throw new RuntimeException("No json context property in the request!");
			}
		} catch (Exception ex) {
			// Every exception, including the one thrown just above, ends up as stack-trace text in
			// sw.
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
		}
		// An empty buffer means no exception occurred; the success path has already returned.
		int length = sw.getBuffer().length();
		if (length > 0) {
			String retVal = sw.toString();
			// Double quotes become single quotes. '&' is escaped before '<' and '>' so the
			// ampersands of the new entities are not escaped twice, and the escaped trace is
			// wrapped in an <exception> element.
			retVal = new StringBuilder("<exception>").append(retVal.replace('"', '\'').replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")).append("</exception>").toString();
			resp.setContentLength(retVal.length());
			resp.setContentType("text/xml");
			resp.setHeader("Cache-Control", "max-age=0, must-revalidate, proxy-revalidate");
			resp.setHeader("Expires", "0");
			resp.getWriter().write(retVal);
			resp.flushBuffer();
		}
	}
			
	/**
	 * Numbers are truncated with intValue, and strings are parsed as double then truncated, e.g.
	 * "12.9" gives 12. Null or any other type yields defaultValue, and a non-numeric string throws
	 * NumberFormatException.
	 */
	private static int parseInt(Object o, int defaultValue) throws NumberFormatException {
		if (o == null) return defaultValue;
		int value = defaultValue;
		if (o instanceof Number) value = ((Number)o).intValue();
		else if (o instanceof String) {
			value = new Double(Double.parseDouble(o.toString())).intValue(); 
		}
		return value;
	}
	
	/**
	 * Callers cast nested values to Map, List, String and Integer, so they depend on how the JSON
	 * library's toMap converts objects, arrays and numbers.
	 */
	private Map<String, Serializable> jsonToMap(JSONObject json)
	{
		return json.toMap();
	}

	/**
	 * Copies until end of stream, flushes, then closes either side as requested and ignores close
	 * failures. If either stream is null it does nothing.
	 */
	private void sink(InputStream is, OutputStream os, boolean closeIn, boolean closeOut) throws IOException
	{
		if (is == null || os == null) return;
		try 
		{
			byte[] buf = new byte[bufferSize];
			int bytesRead;
			while ((bytesRead = is.read(buf)) != -1) {
				os.write(buf, 0, bytesRead);
			}
			os.flush();
		} finally {
			if (closeIn) try { is.close(); } catch(IOException e) {}
			if (closeOut) try { os.close(); } catch(IOException e) {}
		}
	}
	
	/**
	 * Per sheet the order is: text rows, table, footer rows, column widths, image centring, merged
	 * regions, print setup. The output stream is always closed, and exceptions are rethrown to
	 * doPost.
	 */
	private void writeExcelFile(Map<String, Serializable> map, boolean xlsx, OutputStream os, List<String> imagesToDelete) throws Exception {
		try {
			Workbook wb = xlsx?new XSSFWorkbook():new HSSFWorkbook();
			// Shared by all styles so that the same RGB value reuses one HSSF palette slot instead
			// of taking another.
			Map<Short, ColorDefinition> usedColorIndexes = new HashMap<Short, ColorDefinition>(); 
			Map<String, Map<String, CellStyle>> styles = parseStyles(map, wb, usedColorIndexes);
			String defaultStyleName = (String)map.get("defaultStyle");
			// "default" matches the single style parseStyles creates when the definition has no
			// styles.
			if (defaultStyleName == null) defaultStyleName = "default";
			SimpleDateFormat sdf = new SimpleDateFormat(SDF);
			// The same dateFormat string also becomes the "date" cell format in parseStyles. Here
			// it is used only as the fallback pattern for table date strings.
			String dateFormat = (String)map.get("dateFormat");
			if (dateFormat != null) {
				sdf = new SimpleDateFormat(dateFormat);
			}
			// Images without their own width or height get a 50×50 pixel box.
			int defaultImageWidth = parseInt(map.get("defaultImageWidth"), 50);
			int defaultImageHeight = parseInt(map.get("defaultImageHeight"), 50);
			
			// "sheets" must be present; a missing list raises an exception that doPost reports.
			List<Map<String, Serializable>> sheets = (List<Map<String, Serializable>>)map.get("sheets");
			for(Iterator iterator = sheets.iterator(); iterator.hasNext();) {
				Map<String, Serializable> sheetDefinition = (Map<String, Serializable>)iterator.next();
				String sheetName = (String)sheetDefinition.get("name");
				Sheet sheet = wb.createSheet(sheetName);
				// One drawing patriarch per sheet holds every picture placed on that sheet.
				Drawing drawing = sheet.createDrawingPatriarch();
				AddDimensionedImage imageHelper = new AddDimensionedImage();
				// Indexed by sheet row number starting at 0. Each entry is a list of 1-based
				// start/end column pairs.
				List<List<Integer>> centerRows = (List<List<Integer>>)sheetDefinition.get("centerRows");
				
				PrintSetup ps = sheet.getPrintSetup();
				String orientation = (String)sheetDefinition.get("orientation");
				if ("landscape".equalsIgnoreCase(orientation)) {
					ps.setLandscape(true);
				}
				ps.setPageStart((short)1);
				// Count starts at row 0, so the text rows occupy the first sheet rows and their
				// index matches the centerRows index.
				Count count = new Count();
				// pas has one entry per text row; an entry is non-null only where an image was
				// placed in a row that has a centerRows entry.
				List<PictureAndAnchor> pas = createMiscRows(styles, sheetDefinition, sheet, count, defaultStyleName, "text", drawing, imageHelper, defaultImageWidth, defaultImageHeight, centerRows, imagesToDelete);
				List<Integer> imageSizes = count.imageSizes;

				Map<String, Serializable> table = (Map<String, Serializable>)sheetDefinition.get("table");
				if (table != null) {
					String headerStyleName = (String)table.get("headerStyle");
					if (headerStyleName == null) headerStyleName = defaultStyleName;
					CellStyle headerStyle = null;
					Map<String, CellStyle> theStyles = styles.get(headerStyleName);
					if (theStyles != null) {
						headerStyle = theStyles.get("normal");
					}
					Number rowHeightNumber = (Number)table.get("rowHeight");
					// rowHeight is given in pixels; -1 means data rows keep the default height.
					float flRowHeight = rowHeightNumber != null?AddDimensionedImage.ConvertImageUnits.pixelsToPoints(rowHeightNumber.intValue()):-1f;
					
					// Underlined blue font used for Link cells that have a linkTitle.
					CellStyle hlink_style = wb.createCellStyle();
					Font hlink_font = wb.createFont();
					hlink_font.setUnderline(Font.U_SINGLE);
					hlink_font.setColor(IndexedColors.BLUE.getIndex());
					hlink_style.setFont(hlink_font);
					
					// The style named "error" is applied to string values beginning with "Error:".
					Map<String, CellStyle> errorStyles = styles.get("error");
					
					List<Map<String, Serializable>> data = (List<Map<String, Serializable>>)table.get("data");
					List<Map<String, Serializable>> columns = (List<Map<String, Serializable>>)table.get("columns");
					// Without columns neither the header nor the data rows are written, even if
					// data is present.
					if (columns != null && columns.size() > 0) {
						count.columnCount = Math.max(count.columnCount,columns.size());
						int rowCount = count.rowCount;
						Row row = sheet.createRow(rowCount++);
						for(int i = 0; i < columns.size(); i++) {
							Map<String, Serializable> column = columns.get(i);
							Cell cell = row.createCell(i);
							// The header uses the "normal" variant of headerStyle, or of the
							// default style when headerStyle is not given.
							if (headerStyle != null) cell.setCellStyle(headerStyle);
							Serializable label = column.get("label");
							if (label != null) {
								String head = label.toString();
								boolean columnWrapped = false;
								Serializable wrap = column.get("wrap");
								if (wrap != null) {
									columnWrapped = wrap.equals(Boolean.TRUE) || wrap.toString().equalsIgnoreCase("true");
								}
								// A label is switched to the "wrapped" variant only if it contains
								// a newline and the column has wrap set.
								if (head.indexOf('\n') > -1 && columnWrapped && theStyles != null) {
									CellStyle wrapped = theStyles.get("wrapped");
									if(wrapped != null) {
										cell.setCellStyle(wrapped);
									}
								}
								cell.setCellValue(label.toString());
							}
						}
						CreationHelper createHelper = wb.getCreationHelper();
						if (data != null && data.size() > 0) {
							for(int j = 0; j < data.size(); j++) {
								row = sheet.createRow(rowCount++);
								if (flRowHeight > -1f) {
									row.setHeightInPoints(flRowHeight);
								}
								Map<String, Serializable> record = data.get(j);
								for(int i = 0; i < columns.size(); i++) {
									Map<String, Serializable> column = columns.get(i);
									// Pads imageSizes so every table column has an entry;
									// MINUS_ONE leaves that column to auto-sizing.
									if (imageSizes.size() < i+1) imageSizes.add(MINUS_ONE);
									Cell cell = row.createCell(i);
									Serializable dataProvider = column.get("dataprovider");
									if (dataProvider != null) {
										boolean columnWrapped = false;
										Serializable wrap = column.get("wrap");
										if (wrap != null) {
											columnWrapped = wrap.equals(Boolean.TRUE) || wrap.toString().equalsIgnoreCase("true");
										}
										// getValue also resolves dotted paths through the first
										// related record.
										Serializable value = getValue(record, dataProvider.toString());
										if (value != null) {
											Serializable styleSerializable = column.get("style");
											String style = styleSerializable == null?defaultStyleName:styleSerializable.toString();
											// A style beginning with "$" is read from the record,
											// e.g. "$rowStyle" uses record.get("rowStyle"). If
											// that field is missing, the lookup below finds no
											// style and the cell keeps the default style.
											if (style.startsWith("$")) {
												style = (String)record.get(style.substring(1));
											}
											Serializable formatSerializable = column.get("format");
											// The format picks a variant built by parseStyles:
											// normal, wrapped, date, currency, number, integer,
											// datetime or time. The format variants exist only if
											// the matching workbook-level format string was given.
											String format = formatSerializable == null?"normal":formatSerializable.toString();
											theStyles = styles.get(style);
											if (theStyles != null) {
												CellStyle theStyle = theStyles.get(format);
												if (theStyle != null) {
													cell.setCellStyle(theStyle);
												}
											}
											Serializable typeSerializable = column.get("type");
											String type = typeSerializable == null?"String":typeSerializable.toString();
											
											// "Number" is matched in any case but "Integer" only
											// exactly. The casts throw ClassCastException when the
											// value has another type, which aborts the whole
											// export.
											if ("Number".equalsIgnoreCase(type)) {
												Number number = (Number)value;
												cell.setCellValue(number.doubleValue());
											} else if ("Integer".equals(type)) {
												Integer integ = (Integer)value;
												cell.setCellValue(integ.intValue());
											} else if ("Boolean".equalsIgnoreCase(type)) {
												Boolean b = (Boolean)value;
												cell.setCellValue(b.booleanValue());
											} else if ("Link".equalsIgnoreCase(type)) {
												// With a linkTitle the value becomes the URL and the
												// title is the visible text; without one the URL is
												// shown as plain text.
												Serializable linkTitleSerializable = column.get("linkTitle");
												if (linkTitleSerializable != null) {
													String linkTitle = linkTitleSerializable.toString();
													Hyperlink link = createHelper.createHyperlink(Hyperlink.LINK_URL);
													link.setAddress(value.toString());
													cell.setCellStyle(hlink_style);
													cell.setHyperlink(link);
													cell.setCellValue(linkTitle);
												} else {
													String s = value.toString();
													cell.setCellValue(s);
												}
											} else if ("Date".equalsIgnoreCase(type)) {
												// The Calendar uses the default time zone, so the
												// cell gets the local date and time of that instant.
												if (value instanceof java.util.Date) {
													Calendar cal = Calendar.getInstance();
													long time = ((java.util.Date)value).getTime();
													cal.setTimeInMillis(time);
													if (cal != null) {
														cell.setCellValue(cal);
													}
												} else {
													// Strings are tried with the SDF pattern first, then
													// with the configured dateFormat. If there is no
													// dateFormat, dt stays null; if that second parse
													// also fails, the ParseException aborts the export.
													String dateString = value != null?value.toString().trim():"";
													if (!"".equals(dateString)) {
														Calendar cal = Calendar.getInstance();
														java.util.Date dt = null;
														try {
															dt = parseDate(dateString);
														} catch (ParseException pex) {
															if (dateFormat != null) {
																dt = sdf.parse(dateString);
															}
														}
														if (dt != null) {
															long time = dt.getTime();
															cal.setTimeInMillis(time);
															if (cal != null) {
																cell.setCellValue(cal);
															}
														} else {
															cell.setCellValue(3);
														}
													}
												}
											} else if ("Image".equalsIgnoreCase(type)) {
												// The value is either a filesystem path or an
												// HTML-escaped object tag carrying base64 PNG, JPG,
												// JPEG or BMP data.
												String imagePath = value.toString();
												if (imagePath != null) {
													int imageWidth = parseInt(column.get("width"), defaultImageWidth);
													int imageHeight = parseInt(column.get("height"), defaultImageHeight);
													// Keeps the widest requested image width per column;
													// it later becomes the column width unless the
													// column sets its own width.
													int k = cell.getColumnIndex();
													Integer size = k < imageSizes.size()?imageSizes.get(k):MINUS_ONE;
													Integer currentImageSize = new Integer(imageWidth);
													if (size.compareTo(currentImageSize)<0) size = currentImageSize;
													if (k < imageSizes.size()) {
														imageSizes.set(k, size);
													} else {
														imageSizes.add(size);
													}

													if (!imagePath.startsWith("&lt;object type=\"image/png\"&gt;") && !imagePath.startsWith("&lt;object type=\"image/jpg\"&gt;") && !imagePath.startsWith("&lt;object type=\"image/jpeg\"&gt;") && !imagePath.startsWith("&lt;object type=\"image/bmp\"&gt;")) {
														File f = new File(imagePath);
														// A missing or unreadable file leaves the cell
														// empty.
														if (f.exists() && f.canRead()) {
															// Fits the image inside the requested box while
															// keeping its aspect ratio; null when the file is
															// not a readable image.
															Dimension newDimension = calculateImageProportionalDimension(imagePath, imageWidth, imageHeight);
															if (newDimension != null) {
																imageWidth = newDimension.width;
																imageHeight = newDimension.height;
																
																PictureAndAnchor pa = imageHelper.addImageToSheet(cell.getColumnIndex(), cell.getRowIndex(), sheet, drawing, new File(imagePath).toURI().toURL(), imageWidth, imageHeight, 3);
																if (pa != null) {
																	row.setHeightInPoints(AddDimensionedImage.ConvertImageUnits.pixelsToPoints(imageHeight));
																	// Only disk images are listed for the optional
																	// deletion in doPost.
																	imagesToDelete.add(imagePath);
																}
															}	
														}
													} else {
														// The three-letter types share a prefix length of 31
														// characters; "jpeg" makes the prefix one character
														// longer.
														int len = "&lt;object type=\"image/png\"&gt;".length();
														int jpeg = 0;
														if (imagePath.startsWith("&lt;object type=\"image/jpeg\"&gt;")) {
															jpeg = 1;
															len++;
														}
														boolean isBMP = false;
														String base64 = imagePath.substring(len);
														// Takes the 3 or 4 characters after "image/". "jpeg"
														// becomes "jpg", and BMP is re-encoded as JPG
														// because isBMP forces the resize path.
														String contentType = imagePath.substring("&lt;object type=\"image/".length());
														contentType = contentType.substring(0,3+jpeg);
														if ("jpeg".equalsIgnoreCase(contentType)) {
															contentType = "jpg";
														}
														if ("bmp".equalsIgnoreCase(contentType)) {
															contentType = "jpg";
															isBMP = true;
														}
														
														// Removes the trailing escaped closing tag
														// "&lt;/object&gt;" before decoding.
														base64 = base64.substring(0, base64.length() - "&lt;/object&gt;".length());
														byte[] image = Base64.decode(base64.getBytes());
														if (image != null) {
															InputStream is = new ByteArrayInputStream(image);
															BufferedImage buf = ImageIO.read(is);
															
															// Re-encodes when the source is BMP or its pixel
															// size differs from the requested box; otherwise the
															// decoded bytes are embedded unchanged.
															if (isBMP || buf.getWidth() != imageWidth || buf.getHeight() != imageHeight) {
															   ImageAndDimension iad = resizeImage(buf, imageWidth, imageHeight, contentType.toLowerCase());
															   if (iad != null) {
																   image = iad.bytes;
																   imageWidth = iad.dimension.width;
																   imageHeight = iad.dimension.height;
															   }
															}	
															
															// Embedded data has no file behind it, so nothing is
															// added to imagesToDelete.
															PictureAndAnchor pa = imageHelper.addImageToSheet(cell.getColumnIndex(), cell.getRowIndex(), sheet, drawing, image, contentType, imageWidth, imageHeight, 3);
															if (pa != null) {
																row.setHeightInPoints(AddDimensionedImage.ConvertImageUnits.pixelsToPoints(imageHeight));
															}
														}
													}
												}
											} else {
												// With no recognised type, the cell type is chosen
												// from the value's runtime class.
												if (value instanceof Integer) {
													Integer integ = (Integer)value;
													cell.setCellValue(integ.intValue());
												} else if (value instanceof Number) {
													Number number = (Number)value;
													cell.setCellValue(number.doubleValue());
												} else if (value instanceof java.lang.Boolean) {
													Boolean b = (Boolean)value;
													cell.setCellValue(b.booleanValue());
												} else {
													String s = value.toString();
													if (s.indexOf('\n') > -1 && columnWrapped && theStyles != null) {
														CellStyle wrapped = theStyles.get("wrapped");
														if(wrapped != null) {
															cell.setCellStyle(wrapped);
														}
													}
													// substring(7) drops the six-character "Error:"
													// prefix plus the next character, e.g. "Error: bad
													// value" is shown as "bad value".
													if (s.startsWith("Error:") && errorStyles != null) {
														CellStyle errorStyle = errorStyles.get("normal");
														cell.setCellStyle(errorStyle);
														s = s.substring(7);
													}
													cell.setCellValue(s);
												}
											}
										}
									}
								}
							}
						}
						// Stores the next free row so that the footer starts right after the last
						// data row.
						count.rowCount = rowCount;
					}
				}
				count.imageSizes = imageSizes;
				// The footer rows start at count.rowCount and may widen count.columnCount and the
				// image widths.
				createMiscRows(styles, sheetDefinition, sheet, count, defaultStyleName, "footer", drawing, imageHelper, defaultImageWidth, defaultImageHeight, centerRows, imagesToDelete);
				imageSizes = count.imageSizes;
				
				// Width per used column: an explicit column width in pixels wins, then a recorded
				// image width; otherwise the column is auto-sized.
				List<Map<String, Serializable>> columns = table != null?(List<Map<String, Serializable>>)table.get("columns"):null;
				for(int i = 0; i<count.columnCount; i++) {
					Map<String, Serializable> column = table != null && columns != null && columns.size()>i?columns.get(i):null;
					Integer colWidth = null;
					if (column != null) {
						colWidth = (Integer)column.get("width");
					}
					if (colWidth != null && colWidth.intValue() > 0) {
						short widthInWidthUnits = AddDimensionedImage.ConvertImageUnits.pixel2WidthUnits(colWidth);
						sheet.setColumnWidth(i, widthInWidthUnits);
					} else if (i >= imageSizes.size()) {
						// Columns without a width are auto-sized except when os.name contains
						// "nux"; on such hosts they keep the default width.
						if (!isLinux()) sheet.autoSizeColumn(i);
					} else {
						Integer width = imageSizes.get(i);
						int intValue = width.intValue();
						if (intValue < 0) {
							if (!isLinux()) sheet.autoSizeColumn(i);
						} else {
							short widthInWidthUnits = AddDimensionedImage.ConvertImageUnits.pixel2WidthUnits(intValue);
							sheet.setColumnWidth(i, widthInWidthUnits);
						}
					}
				}
				
				// Centres each text-row image over the first start/end pair for that row. The
				// column widths are summed and half the image width is subtracted, then whole
				// columns are stepped over while the offset exceeds them. For example, with three
				// columns of 2000 and pa.width 1000: 3000−500=2500; column 0 is smaller, so the
				// offset is 500 and the anchor moves to column 1; column 1 is not smaller, so the
				// loop stops with col1=1 and dx2=500.
				if (centerRows != null && centerRows.size() > 0 && pas != null && pas.size() > 0) {
					for(int i = 0; i < pas.size(); i++) {
						PictureAndAnchor pa = pas.get(i);
						if (pa != null && i<centerRows.size()) {
							List<Integer> merges = centerRows.get(i);
							if (merges != null && merges.size() > 1) {
								Integer start = merges.get(0);
								Integer end = merges.get(1);
								if (start != null && end != null) {
									int from = start.intValue() - 1;
									int to = end.intValue() - 1;
									ClientAnchor anchor = pa.anchor;
									Picture pict = pa.picture;
									int cellWidthPx = 0;
									for(int col = from; col <= to; col++) {
										cellWidthPx = cellWidthPx + sheet.getColumnWidth(col);
									}
									int centerPosPx = Math.round(cellWidthPx/2f - pa.width/2f);
									int anchorCol1 = from;
									for(int col = from; col < to; col++) {
										if (sheet.getColumnWidth(col) < centerPosPx) {
											centerPosPx = centerPosPx - sheet.getColumnWidth(col);
											anchorCol1 = col + 1;
										} else {
											break;
										}
									}
									anchor.setCol1(anchorCol1);
									anchor.setDx2(centerPosPx);
									pict.resize();
								}
							}
						}
					}
				}
				
				// Merges each start/end pair on its row, converting to 0-based columns; e.g. [1,4]
				// merges columns 0–3 of row i.
				if (centerRows != null && centerRows.size() > 0) {
					for(int i = 0; i < centerRows.size(); i++) {
						List<Integer> merges = centerRows.get(i);
						if (merges != null && merges.size() > 0) {
							for(int j = 0; j < merges.size(); j+=2) {
								Integer start = merges.get(j);
								Integer end = merges.get(j+1);
								if (start != null && end != null) {
									int from = start.intValue() - 1;
									int to = end.intValue() - 1;
									sheet.addMergedRegion(new CellRangeAddress(i, i, from, to));
								}
							}
						}
					}
				}
				
				// Gridlines are shown on screen but not printed. The print area covers every used
				// row and column, and the sheet is fitted to one page wide with unlimited height
				// (fit height 0).
				sheet.setDisplayGridlines(true);
				sheet.setPrintGridlines(false);
				wb.setPrintArea(wb.getSheetIndex(sheet), 0, count.columnCount - 1, 0, count.rowCount - 1);
				sheet.setFitToPage(true);
				sheet.setAutobreaks(true);
				ps.setFitWidth((short)1);
				ps.setFitHeight((short)0);
			}
			
			try {
				wb.write(os);
				os.flush();
			} finally {
				if (os != null) try {
					os.close();
				} catch (IOException e) {}
			}
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * True when os.name contains "nux"; "generic" is the fallback when the property is absent.
	 */
	private static boolean isLinux() {
		String OS = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
		if (OS.indexOf("nux") >= 0) {
			return true;
		} else return false;
	}
	
	/**
	 * Scales the picture to exactly newW×newH, keeping alpha when the source has it, and encodes
	 * it as type. The returned dimension is the aspect-preserving size from calculateDimension,
	 * and callers use it for placement. Any exception yields null, so callers keep the original
	 * bytes.
	 */
	private ImageAndDimension resizeImage(BufferedImage img, int newW, int newH, String type) {
		try {
			Dimension dim =  new Dimension(img.getWidth(), img.getHeight());
			Dimension newDimension = calculateDimension(dim, newW, newH, true);
		    Image tmp = img.getScaledInstance(newW, newH, Image.SCALE_SMOOTH);
			int imageType = img.getColorModel().hasAlpha()?BufferedImage.TYPE_INT_ARGB:BufferedImage.TYPE_INT_RGB;
		    BufferedImage dimg = new BufferedImage(newW, newH, imageType);

		    Graphics2D g2d = dimg.createGraphics();
		    g2d.drawImage(tmp, 0, 0, null);
		    g2d.dispose();
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    ImageIO.write(dimg, type, baos);
		    baos.flush();
		    byte[] imageInByte = baos.toByteArray();
		    baos.close();
		    return new ImageAndDimension(imageInByte, newDimension);
		} catch (Exception e) {
		}
	    return null;
	}

	/**
	 * Ratios compare the original to the target, and a non-positive target counts as ratio 1.
	 * Resizing happens when any ratio is off by more than 1%; with keepAspect both sides are
	 * divided by the larger ratio so the result fits the box. Example: 200×100 into 50×50 gives
	 * ratios 4 and 2, so the result is 50×25. Within tolerance the requested size is returned.
	 */
	private static Dimension calculateDimension(Dimension initial, int width, int height, boolean keepAspect) {
		float widthChange = width > 0?(float)initial.width / width:1f;
		float heightChange = height > 0?(float)initial.height / height:1f;
		boolean resize = widthChange > 1.01 || heightChange > 1.01 || widthChange < .99 || heightChange < .99;
		Dimension resized;
		if (resize) {
			if (keepAspect) {
				if (widthChange > heightChange) {
					width = (int)(initial.width / widthChange);
					height = (int)(initial.height / widthChange);
				}
				else {
					width = (int)(initial.width / heightChange);
					height = (int)(initial.height / heightChange);
				}
			}
			resized = new Dimension(width, height);
		} else {
			resized = new Dimension(width, height);
		}
		return resized;
	}

	/**
	 * "orders.amount" reads the list under "orders" and returns "amount" from its first element;
	 * middle segments are ignored, so "a.b.c" reads field c from list a. A missing or empty list
	 * gives null.
	 */
	private Serializable getValue(Map<String, Serializable> record, String dataprovider) {
		if (dataprovider.contains(".")) {
			String[] relations = dataprovider.split("\\.");
			String relation = relations[0];
			List<Map<String, Serializable>> related = (List<Map<String, Serializable>>)record.get(relation);
			if (related != null && related.size() > 0) {
				Map<String, Serializable> relatedRecord = related.get(0);
				if (relatedRecord != null) {
					return relatedRecord.get(relations[relations.length-1]);
				}
			}
			return null;
		} else {
			return record.get(dataprovider);
		}
	}

	/**
	 * Writes the rows of the given node (e.g. "text" or "footer") and updates the row, column and image size counts.
	 */
	private List<PictureAndAnchor> createMiscRows(Map<String, Map<String, CellStyle>> styles, Map<String, Serializable> sheetDefinition, Sheet sheet, Count count, String defaultStyleName, String node, Drawing drawing, AddDimensionedImage imageHelper, int defaultImageWidth, int defaultImageHeight, List<List<Integer>> centerRows, List<String> imagesToDelete) throws ParseException, IOException
	{
		// Each inner list of the node is one sheet row starting at count.rowCount, and each map
		// fills the next column from 0. A null cell definition leaves an empty cell but still
		// counts as a column.
		int rowCount = count.rowCount;
		int maxColumnCount = 0;
		List<Integer> imageSizes = count.imageSizes;
		List<PictureAndAnchor> pas = new ArrayList<PictureAndAnchor>();
		List<List<Map<String, Serializable>>> texts = (List<List<Map<String, Serializable>>>)sheetDefinition.get(node);
		
		if (texts != null && texts.size() > 0) {
			for(Iterator iter = texts.iterator(); iter.hasNext();) {
				List<Map<String, Serializable>> list = (List<Map<String, Serializable>>)iter.next();
				// centerRows is indexed by the sheet row this text row will occupy.
				List<Integer> merges = centerRows != null && centerRows.size() > rowCount?centerRows.get(rowCount):null;
				// A null placeholder keeps the pas index equal to this row's position within the
				// node.
				pas.add(null);
				Row row = sheet.createRow(rowCount++);
				int cellCount = 0;
				for(Iterator it = list.iterator(); it.hasNext();) {
					Map<String, Serializable> cellDefinition = (Map<String, Serializable>)it.next();
					Cell cell = row.createCell(cellCount++);
					// Pads imageSizes so every used column has an entry.
					if (imageSizes.size()<cellCount) imageSizes.add(MINUS_ONE); //adding new cell space to image
					if (cellDefinition != null) {
						Object content = cellDefinition.get("content");
						if (content != null) {
							String style = (String)cellDefinition.get("style");
							if (style == null) style = defaultStyleName;
							boolean wrapped = false;
							Serializable wrap = cellDefinition.get("wrap");
							if (wrap != null) {
								wrapped = wrap.equals(Boolean.TRUE) || wrap.toString().equalsIgnoreCase("true");
							}
							String format = (String)cellDefinition.get("format"); 
							if (format == null) format = "normal";
							Map<String, CellStyle> theStyles = styles.get(style);
							if (theStyles != null) {
								CellStyle theStyle = theStyles.get(format);
								if (theStyle != null) {
									cell.setCellStyle(theStyle);
								}
							}
							String type = (String)cellDefinition.get("type");
							if (type == null) {
								type = "String";
							}
							String formula = (String)cellDefinition.get("formula");
							// Here "Integer" is matched in any case and "Number" exactly, the
							// reverse of the table columns. With a non-empty formula, the numeric
							// value is replaced by that formula.
							if ("Integer".equalsIgnoreCase(type) || "Number".equals(type)) {
								Number number = (Number)content;
								cell.setCellValue(number.doubleValue());
								if (formula != null && !formula.isEmpty()) {
									cell.setCellType(Cell.CELL_TYPE_FORMULA);
									cell.setCellFormula(formula);
								}
							} else if ("Date".equalsIgnoreCase(type)) {
								if (content instanceof java.util.Date) {
									Calendar cal = Calendar.getInstance();
									long time = ((java.util.Date)content).getTime();
									cal.setTimeInMillis(time);
									if (cal != null) {
										cell.setCellValue(cal);
									}
								} else {
									String dateString = content != null?content.toString().trim():"";
									if (!"".equals(dateString)) {
										Calendar cal = Calendar.getInstance();
										// Only the SDF pattern is tried here; a non-matching
										// string throws ParseException and aborts the export.
										Date dt = parseDate(dateString);
										long time = dt.getTime();
										cal.setTimeInMillis(time);
										if (cal != null) {
											cell.setCellValue(cal);
										}
									}
								}
							} else if ("Image".equalsIgnoreCase(type)) {
								String imagePath = content.toString();
								int imageWidth = parseInt(cellDefinition.get("width"), defaultImageWidth);
								int imageHeight = parseInt(cellDefinition.get("height"), defaultImageHeight);
								int k = cell.getColumnIndex();
								Integer size = k < imageSizes.size()?imageSizes.get(k):MINUS_ONE;
								Integer currentImageSize = new Integer(imageWidth);
								// The image width is recorded for the column only when this row
								// has a start/end pair; otherwise the existing entry is kept.
								if (merges!=null && merges.size() > 1) {
									if (size.compareTo(currentImageSize)<0) size = currentImageSize;
								}
								if (k < imageSizes.size()) {
									imageSizes.set(k, size);
								} else {
									imageSizes.add(size);
								}

								if (!imagePath.startsWith("&lt;object type=\"image/png\"&gt;") && !imagePath.startsWith("&lt;object type=\"image/jpg\"&gt;") && !imagePath.startsWith("&lt;object type=\"image/jpeg\"&gt;") && !imagePath.startsWith("&lt;object type=\"image/bmp\"&gt;")) {
									File f = new File(imagePath);
									if (f.exists() && f.canRead()) {
										Dimension newDimension = calculateImageProportionalDimension(imagePath, imageWidth, imageHeight);
										if (newDimension != null) {
											imageWidth = newDimension.width;
											imageHeight = newDimension.height;
											
											PictureAndAnchor pa = imageHelper.addImageToSheet(cell.getColumnIndex(), cell.getRowIndex(), sheet, drawing, new File(imagePath).toURI().toURL(), imageWidth, imageHeight, 3);
											if (pa != null) {
												row.setHeightInPoints(AddDimensionedImage.ConvertImageUnits.pixelsToPoints(imageHeight));
												// The placement is kept for centring only when this
												// row has a centerRows entry.
												if (merges!=null && merges.size() > 0) {
													pas.set(pas.size() - 1, pa);
												}
												imagesToDelete.add(imagePath);
											}
										}
									}
								} else {
									int len = "&lt;object type=\"image/png\"&gt;".length();
									int jpeg = 0;
									if (imagePath.startsWith("&lt;object type=\"image/jpeg\"&gt;")) {
										jpeg = 1;
										len++;
									}
									boolean isBMP = false;
									String base64 = imagePath.substring(len);
									String contentType = imagePath.substring("&lt;object type=\"image/".length());
									contentType = contentType.substring(0,3+jpeg);
									if ("bmp".equalsIgnoreCase(contentType)) {
										contentType = "jpg";
										isBMP = true;
									}
									
									base64 = base64.substring(0, base64.length() - "&lt;/object&gt;".length());
									byte[] image = Base64.decode(base64.getBytes());
									if (image != null) {
										InputStream is = new ByteArrayInputStream(image);
										BufferedImage buf = ImageIO.read(is);
										if (isBMP || buf.getWidth() != imageWidth || buf.getHeight() != imageHeight) {
										   ImageAndDimension iad = resizeImage(buf, imageWidth, imageHeight, contentType.toLowerCase());
										   if (iad != null) {
											   image = iad.bytes;
											   imageWidth = iad.dimension.width;
											   imageHeight = iad.dimension.height;
										   }
										}	
										
										PictureAndAnchor pa = imageHelper.addImageToSheet(cell.getColumnIndex(), cell.getRowIndex(), sheet, drawing, image, contentType, imageWidth, imageHeight, 3);
										if (pa != null) {
											row.setHeightInPoints(AddDimensionedImage.ConvertImageUnits.pixelsToPoints(imageHeight));
											if (merges!=null && merges.size() > 0) {
												pas.set(pas.size() - 1, pa);
											}
										}
									}
								}
							} else if ("Boolean".equalsIgnoreCase(type)) {
								Boolean b = (Boolean)content;
								cell.setCellValue(b.booleanValue());
							} else {
								// An untyped numeric cell may also carry a formula.
								if (content instanceof Number) {
									Number number = (Number)content;
									cell.setCellValue(number.doubleValue());
									if (formula != null && !formula.isEmpty()) {
										cell.setCellType(Cell.CELL_TYPE_FORMULA);
										cell.setCellFormula(formula);
									}
								} else if (content instanceof Boolean) {
									Boolean b = (Boolean)content;
									cell.setCellValue(b.booleanValue());
								} else {
									String s = content.toString();
									
									if (s.indexOf('\n') > -1 && wrapped && theStyles != null) {
										CellStyle wrappedStyle = theStyles.get("wrapped");
										if(wrappedStyle != null) {
											cell.setCellStyle(wrappedStyle);
										}
									}
									
									cell.setCellValue(content.toString());
								}
							}
						}
					}
					maxColumnCount = Math.max(cellCount, maxColumnCount);
				}
			}
		}
		// Writes back the row counter, the widest column count and the image widths for the next
		// step.
		count.rowCount = rowCount;
		count.columnCount = Math.max(count.columnCount, maxColumnCount);
		count.imageSizes = imageSizes;
		return pas;
	}
	
	/**
	 * Builds a "normal" CellStyle for each named style from its font, alignment, fills, vertical
	 * alignment, borders and text wrap. It then adds a "wrapped" clone and one clone per
	 * workbook-level format string given. With no styles, a single empty "default" definition is
	 * used. A name whose definition is null gets no entry, so lookups of it return null.
	 */
	private Map<String, Map<String, CellStyle>> parseStyles(Map<String, Serializable> map, Workbook wb, Map<Short, ColorDefinition> usedColorIndexes)
	{
		String currencyFormat = (String)map.get("currencyFormat");
		String numberFormat = (String)map.get("numberFormat");
		String dateFormat = (String)map.get("dateFormat");
		String dateTimeFormat = (String)map.get("dateTimeFormat");
		String timeFormat = (String)map.get("timeFormat");
		String integerFormat = (String)map.get("integerFormat");
		
		Map<String, Map<String, CellStyle>> styles = new HashMap<String, Map<String, CellStyle>>();
		Map<String, Serializable> styleDefinitions = (Map<String, Serializable>)map.get("styles");
		if (styleDefinitions == null || styleDefinitions.size() == 0) {
			styleDefinitions = new HashMap<String, Serializable>();
			styleDefinitions.put("default", new HashMap<String, Serializable>());
		}
		CreationHelper createHelper = wb.getCreationHelper();
		for(String name : styleDefinitions.keySet()) {
			Map<String, Serializable> styleDefinition = (Map<String, Serializable>)styleDefinitions.get(name);
			Map<String, CellStyle> theStyles = new HashMap<String, CellStyle>();

			CellStyle style = wb.createCellStyle();

			if (styleDefinition != null) {
				Integer size = (Integer)styleDefinition.get("size");
				String font = (String)styleDefinition.get("font");
				String st = (String)styleDefinition.get("style");
				String weight = (String)styleDefinition.get("weight");
				// A font is created only when some font property is given; otherwise the style
				// keeps the workbook's default font.
				if (font != null || size != null || st != null || weight != null || styleDefinition.get("color") != null) {
					Font fnt = wb.createFont();
					if (font != null) fnt.setFontName(font);
					if (size != null) {
						fnt.setFontHeightInPoints(size.shortValue());
					}
					if (weight != null) {
						if ("bold".equalsIgnoreCase(weight)) {
							fnt.setBoldweight(Font.BOLDWEIGHT_BOLD);
						}
					}
					if (st != null) {
						if ("italic".equalsIgnoreCase(st)) {
							fnt.setItalic(true);
						}
					}
					String color = (String)styleDefinition.get("color");
					if (color != null) {
						// HSSF needs a palette index, while XSSF takes the RGB value directly.
						if (wb instanceof HSSFWorkbook) {
							short sh = getColor(wb, color, usedColorIndexes);
							// -1 means no palette slot was free, so the font keeps its color.
							if (sh > -1) fnt.setColor(sh);
						} else {
							XSSFColor xc = getColor(wb, color);
							((XSSFFont)fnt).setColor(xc);
						}
					}
					style.setFont(fnt);
				}
				String align = (String)styleDefinition.get("align");
				if (align != null) {
					if ("center".equalsIgnoreCase(align)) {
						style.setAlignment(CellStyle.ALIGN_CENTER);
					} else if ("right".equalsIgnoreCase(align)) {
						style.setAlignment(CellStyle.ALIGN_RIGHT);
					} else {
						style.setAlignment(CellStyle.ALIGN_LEFT);
					}
				} else {
					style.setAlignment(CellStyle.ALIGN_LEFT);
				}
				String bkgColor = (String)styleDefinition.get("background");
				if (bkgColor != null) {
					if (wb instanceof HSSFWorkbook) {
						short sh = getColor(wb, bkgColor, usedColorIndexes);
						if (sh > -1) {
							style.setFillForegroundColor(sh);
							style.setFillPattern(CellStyle.SOLID_FOREGROUND);
						}
					} else {
						XSSFColor xc = getColor(wb, bkgColor);
						((XSSFCellStyle)style).setFillForegroundColor(xc);
						style.setFillPattern(CellStyle.SOLID_FOREGROUND);
					}
				}
				// "backgroundColor" is read after "background", so it wins when both are given.
				bkgColor = (String)styleDefinition.get("backgroundColor");
				if (bkgColor != null) {
					if (wb instanceof HSSFWorkbook) {
						short sh = getColor(wb, bkgColor, usedColorIndexes);
						if (sh > -1) {
							style.setFillForegroundColor(sh);
							style.setFillPattern(CellStyle.SOLID_FOREGROUND);
						}
					} else {
						XSSFColor xc = getColor(wb, bkgColor);
						((XSSFCellStyle)style).setFillForegroundColor(xc);
						style.setFillPattern(CellStyle.SOLID_FOREGROUND);
					}
				}
				String verticalAlign = (String)styleDefinition.get("verticalAlign");
				if (verticalAlign != null) {
					if ("bottom".equalsIgnoreCase(verticalAlign)) {
						// Relies on the enum order (TOP, CENTER, BOTTOM) matching the short codes
						// this setter takes.
						style.setVerticalAlignment((short)VerticalAlignment.BOTTOM.ordinal());
					} else if ("center".equalsIgnoreCase(verticalAlign)) {
						style.setVerticalAlignment((short)VerticalAlignment.CENTER.ordinal());
					} else {
						style.setVerticalAlignment((short)VerticalAlignment.TOP.ordinal());
					}
				} else {
					style.setVerticalAlignment((short)VerticalAlignment.TOP.ordinal());
				}
				String borderColor = (String)styleDefinition.get("borderColor");
				String borderSize = (String)styleDefinition.get("borderSize");
				List<String> borders = (List<String>)styleDefinition.get("borders");
				// Borders default to thin; "medium" and "thick" select other weights. Side names
				// other than top, left, right and bottom are ignored.
				short sz = CellStyle.BORDER_THIN;
				if ("medium".equalsIgnoreCase(borderSize)) sz = CellStyle.BORDER_MEDIUM;
				else if ("thick".equalsIgnoreCase(borderSize)) sz = CellStyle.BORDER_THICK;
				short sh = -1;
				XSSFColor xc = null;
				if (wb instanceof HSSFWorkbook) { 
					sh = borderColor != null?getColor(wb, borderColor, usedColorIndexes):-1;
				} else {
					xc = borderColor != null?getColor(wb, borderColor):null;
				}
				if (borders != null && borders.size() > 0) {
					for(String which : borders) {
						if ("top".equalsIgnoreCase(which)) {
							style.setBorderTop(sz);
							if (sh > -1) {
								style.setTopBorderColor(sh);
							} else if (xc!=null) {
								((XSSFCellStyle)style).setTopBorderColor(xc);
							}
						} else if ("left".equalsIgnoreCase(which)) {
							style.setBorderLeft(sz);
							if (sh > -1) {
								style.setLeftBorderColor(sh);
							} else if (xc!=null) {
								((XSSFCellStyle)style).setLeftBorderColor(xc);
							}
						} else if ("right".equalsIgnoreCase(which)) {
							style.setBorderRight(sz);
							if (sh > -1) {
								style.setRightBorderColor(sh);
							} else if (xc!=null) {
								((XSSFCellStyle)style).setRightBorderColor(xc);
							}
						} else if ("bottom".equalsIgnoreCase(which)) {
							style.setBorderBottom(sz);
							if (sh > -1) {
								style.setBottomBorderColor(sh);
							} else if (xc!=null) {
								((XSSFCellStyle)style).setBottomBorderColor(xc);
							}
						}
					}
				}
				// The normal style already wraps text, so the "wrapped" clone starts identical to
				// it.
				style.setWrapText(true);
				theStyles.put("normal", style);
				CellStyle wrapped = wb.createCellStyle();
				wrapped.cloneStyleFrom(style);
				theStyles.put("wrapped", wrapped);
				// Each format clone shares the normal style's appearance and adds the data format
				// string, stored under keys such as "date" and "currency".
				if (dateFormat != null) {
					CellStyle formatted = wb.createCellStyle();
					formatted.cloneStyleFrom(style);
					formatted.setDataFormat(createHelper.createDataFormat().getFormat(dateFormat));
					theStyles.put("date", formatted);
				}
				if (currencyFormat != null) {
					CellStyle formatted = wb.createCellStyle();
					formatted.cloneStyleFrom(style);
					formatted.setDataFormat(createHelper.createDataFormat().getFormat(currencyFormat));
					theStyles.put("currency", formatted);
				}
				if (numberFormat != null) {
					CellStyle formatted = wb.createCellStyle();
					formatted.cloneStyleFrom(style);
					formatted.setDataFormat(createHelper.createDataFormat().getFormat(numberFormat));
					theStyles.put("number", formatted);
				}
				if (integerFormat != null) {
					CellStyle formatted = wb.createCellStyle();
					formatted.cloneStyleFrom(style);
					formatted.setDataFormat(createHelper.createDataFormat().getFormat(integerFormat));
					theStyles.put("integer", formatted);
				}
				if (dateTimeFormat != null) {
					CellStyle formatted = wb.createCellStyle();
					formatted.cloneStyleFrom(style);
					formatted.setDataFormat(createHelper.createDataFormat().getFormat(dateTimeFormat));
					theStyles.put("datetime", formatted);
				}
				if (timeFormat != null) {
					CellStyle formatted = wb.createCellStyle();
					formatted.cloneStyleFrom(style);
					formatted.setDataFormat(createHelper.createDataFormat().getFormat(timeFormat));
					theStyles.put("time", formatted);
				}
				styles.put(name, theStyles);
			}
		}
		return styles;
	}
		
	
	/**
	 * Builds the XSSF color straight from the parsed RGB bytes; no palette is involved.
	 */
	public XSSFColor getColor(Workbook wb, String color) {
		ColorDefinition cd = new ColorDefinition(color);
		byte[] rgb = cd.getBytes();
		return new XSSFColor(rgb);
	}
	
	/**
	 * First reuses an index already assigned to the same RGB value, then an exact palette match
	 * via findColor. Failing both, it overwrites the first unassigned index from the HSSFColor
	 * index map. Black and blue are excluded, and the hyperlink font uses the blue index. Returns
	 * -1 when no index is left.
	 */
	public short getColor(Workbook wb, String color, Map<Short, ColorDefinition> usedColorIndexes) {
		HSSFPalette palette = ((HSSFWorkbook)wb).getCustomPalette();
		ColorDefinition colorDef = new ColorDefinition(color);
		if (usedColorIndexes.containsValue(colorDef)) {
			Short index = null;
			// The map is keyed by index, so finding the index for a color needs a linear scan.
			for(Short ind : usedColorIndexes.keySet()) {
				if (usedColorIndexes.get(ind).equals(colorDef)) {
					index = ind;
					break;
				}
			}
			if (index != null) return index;
		}
		Map<Integer, HSSFColor> colors = HSSFColor.getIndexHash();
		
		HSSFColor hssfColor = palette.findColor(colorDef.r, colorDef.g, colorDef.b);
		if (hssfColor == null) {
			Integer index = null;
			for(Integer i : colors.keySet()) {
				if (!usedColorIndexes.containsKey(i.shortValue()) && i.shortValue() != HSSFColor.BLACK.index && i.shortValue() != HSSFColor.BLUE.index) {
					index = i;
					break;
				}
			}
			if (index != null) {
				palette.setColorAtIndex(index.shortValue(), colorDef.r, colorDef.g, colorDef.b);
				usedColorIndexes.put(index.shortValue(), colorDef);
				return index.shortValue();
			}
			return -1;
		} else {
			short sh = hssfColor.getIndex();
			usedColorIndexes.put(sh, colorDef);
			return sh;
		}
	}
	
	/**
	 * Reads the whole file and decodes it with ImageIO. Returns null for an empty file, an
	 * unrecognised image format or any exception; otherwise it returns the size fitted to the box
	 * by calculateDimension.
	 */
	private static Dimension calculateImageProportionalDimension(String path, int imageWidth, int imageHeight) {
		try {
			Path filePath = Paths.get(new File(path).toURI()); 
			byte[] byteArray = Files.readAllBytes(filePath);		
			if (byteArray != null && byteArray.length > 0) {
				InputStream is = new ByteArrayInputStream(byteArray);
				BufferedImage buf = ImageIO.read(is);
				if (buf == null) return null;
				Dimension dim =  new Dimension(buf.getWidth(), buf.getHeight());
				return calculateDimension(dim, imageWidth, imageHeight, true);
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Pairs re-encoded image bytes with the size to place them at.
	 */
	private class ImageAndDimension {
		public byte[] bytes;
		public Dimension dimension;
		
		public ImageAndDimension(byte[] bytes, Dimension dimension) {
			this.bytes = bytes;
			this.dimension = dimension;
		}
	}
	
	/**
	 * Per-sheet state passed between createMiscRows and the table section: the next free row, the
	 * widest column count, and the widest image width per column (MINUS_ONE for none).
	 */
	private class Count {
		public int rowCount = 0;
		public int columnCount = 0;
		public List<Integer> imageSizes = new ArrayList<Integer>();
	}
	
	/**
	 * Parses six hex digits with an optional leading '#', e.g. "#FF8000" gives r=(byte)255=-1,
	 * g=(byte)128=-128, b=0. Fewer than six digits throws StringIndexOutOfBoundsException.
	 * Equality compares the RGB bytes.
	 */
	private class ColorDefinition {
		public byte r;
		public byte g;
		public byte b;
		public String color;
		
		public ColorDefinition(String color) {
			// The uppercase text is stored before the '#' is stripped, so it keeps the '#' when
			// one was given.
			this.color = color.toUpperCase();
			if (color.startsWith("#")) {
				color = color.substring(1);
			}
			byte r = (byte)Integer.parseInt(color.substring(0,2),16);
			byte g = (byte)Integer.parseInt(color.substring(2,4),16);
			byte b = (byte)Integer.parseInt(color.substring(4,6),16);
			this.r = r;
			this.g = g;
			this.b = b;
		}

		public byte[] getBytes() {
			return new byte[]{r,g,b};
		}
		@Override
		public boolean equals(Object o) {
			if (o != null && o instanceof ColorDefinition) {
				ColorDefinition other = (ColorDefinition)o;
				if (other.r == this.r && other.g == this.g && other.b == this.b) return true;
				else return false;
			}
			return false;
		}
		@Override
		public int hashCode() {
			// The hash comes from the stored text, while equals compares only the RGB bytes.
			return color.hashCode();
		}
	}
}

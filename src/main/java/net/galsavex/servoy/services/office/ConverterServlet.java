package net.galsavex.servoy.services.office;

import com.jacob.com.ComThread;
import com.jacob.com.LibraryLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Main servlet
 */
public class ConverterServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** The folder that path mode reads from and writes to: init-param folder, by default the temporary folder */
	private File folder;

	/*
	 * Overridden methods
	 */

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String folder = config.getInitParameter("folder");
		this.folder = new File(Utils.isEmpty(folder) ? System.getProperty("java.io.tmpdir") : folder);
		start(config);
	}

	@Override
	public void destroy() {
		super.destroy();
		ComThread.Release();
	}

	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Utils.sink(req.getInputStream(), baos, false, true);
			String s = new String(baos.toByteArray(), "UTF-8");
			if (s != null && s.trim().length() != 0) {
				Map<String, List<String>> map = getUrlParameters(s);

				List<String> inPaths = map.get("inPath");
				List<String> outPaths = map.get("outPath");
				String inPath;
				String outPath;

				if (inPaths == null || inPaths.size() == 0) {
					throw new Exception("No inPath parameter provided!");
				}
				else if (outPaths == null || outPaths.size() == 0) {
					throw new Exception("No outPath parameter provided!");
				}
				else {
					inPath = inPaths.get(0);
					outPath = outPaths.get(0);
				}

				// All good
				String returns = process(inPath, outPath, true);
				resp.getWriter().write(returns);
			}
			else {
				throw new Exception("No body found in the PUT request");
			}
		}
		catch (Exception ex) {
			resp.getWriter().write(new StringBuilder("{ exception: \"").append(ex.getMessage()).append("\"}").toString());
		}

	}

	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		process(req, resp);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		process(req, resp);
	}

	@Override
	protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		process(req, resp);
	}

	@Override
	protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		process(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		process(req, resp);
	}

	@Override
	protected void doTrace(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		process(req, resp);
	}

	/*
	 * Private methods
	 */

	/**
	 * Process requests of type GET, POST etc
	 * @param req request
	 * @param resp response
	 * @throws ServletException
	 * @throws IOException
	 */
	private void process(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		try {
			boolean isMultipart = ServletFileUpload.isMultipartContent(req);
			if (isMultipart) {
				// Step 1: Receive the uploaded file and store it in a temp file
				ServletFileUpload upload = new ServletFileUpload();
				// Parse the request
				FileItemIterator iter = upload.getItemIterator(req);
				// Process the fields we received
				while (iter.hasNext()) {
					FileItemStream item = iter.next();
					InputStream stream = item.openStream();
					if (!item.isFormField()) {
						String path = item.getName().replace('\\', '/');
						String[] tokens = path.split("/");
						String name = tokens[tokens.length-1];
						File f = File.createTempFile("tmp_", name);
						String outName = getOutFileName(name);

						// Copy the stream into the temp file
						OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
						Utils.sink(stream, out, true, true);

						// Step 2: Process the file
						String outPath;
						try {
							outPath = process(f.getAbsolutePath(), f.getParentFile().getAbsolutePath(), false);
						}
						finally {
							f.delete();
						}

						// Step 3: Read the out file and send it to the caller
						File outFile = new File(outPath);
						if (outFile.exists() && outFile.canRead()) {
							InputStream is = new BufferedInputStream(new FileInputStream(outFile));
							// Now that we got the result, send it back
							resp.setHeader("Content-disposition", new StringBuilder("inline; filename=\"").append(outName).append("\"").toString());
							resp.setContentLength((int)outFile.length());
							resp.setContentType("application/pdf");
							Utils.sink(is, resp.getOutputStream(), true, false);
							outFile.delete();
							return;
						}
						else {
							throw new Exception(new StringBuilder("Process did not return a file for ").append(outFile.getAbsolutePath()).toString());
						}
					}
				}
			}
			else {
				String inPath = req.getParameter("inPath");
				String outPath = req.getParameter("outPath");
				String returns = process(inPath, outPath, true);
				resp.getWriter().write(returns);
			}
		}
		catch (Exception ex) {
			resp.getWriter().write(new StringBuilder("{ exception: \"").append(ex.getMessage()).append("\" }").toString());
		}

	}

	/**
	 * Process a file --> PDF
	 * @param inPath path to file to process
	 * @param outPath path to return converted file to. Can be a directory or a filename.
	 * @return the return is either the absolute converted file path OR {file: the_absolute_file_path}
	 * @throws Exception
	 */
	private String process(String inPath, String outPath, boolean json) throws Exception {
		if (Utils.isEmpty(inPath)) {
			throw new Exception("No inPath parameter provided!");
		}

		File inFile = new File(inPath);
		if (json && !isInFolder(inFile)) {
			throw new Exception(new StringBuilder("inPath is outside the converter folder: ").append(inPath).toString());
		}
		if (inFile.exists() && inFile.canRead()) {

			String fileName = inFile.getName();
			FileType ft = getFileType(inFile.getName());
			if (ft == null) {
				throw new Exception(new StringBuilder("Unknown file type for file ").append(fileName).toString());
			}

			String translated = null;
			File outFile = null;

			// Prepare the output
			if (Utils.isEmpty(outPath)) {
				// No output directory provided -> set it to be where the input file is
				fileName = getOutFileName(fileName);
				outFile = inFile.getParentFile();
			}
			else {
				outFile = new File(outPath);
				if (json && !isInFolder(outFile)) {
					throw new Exception(new StringBuilder("outPath is outside the converter folder: ").append(outPath).toString());
				}
			}

			// Create the output location if it is missing
			if (json && !outFile.exists()) {
				// Conditions:
				// - File output called as REST
				// - outPath doesn't exist

				boolean created = false;
				try {
					// Extract the output file name
					String outName = outFile.getName();

					// Check if the outPath refers to a FILE (not directory)
					if (hasExtension(outFile.getName())) {
						translated = outPath.replace('\\', '/');
						String[] tokens = translated.split("/");
						translated = "";
						for (int i=0;i<tokens.length-1;i++) {
							translated = new StringBuilder(translated).append(tokens[i]).append('/').toString();
						}
						outFile = new File(translated);
						created = outFile.exists()||outFile.mkdirs();
						if (created) {
							// Now for the outFile
							outFile = new File(outFile, outName);
						}
					}
					else {
						created = outFile.mkdirs();
					}
				}
				catch (Exception e) {
					// Catching and suppressing for now
				}

				if (!created) {
					throw new Exception(new StringBuilder("outPath does not exist and could not be created: ").append(translated).toString());
				}
			}

			// Check if the outFile is actually a directory
			if (outFile.isDirectory()) {
				fileName = getOutFileName(fileName);
				outFile = new File(outFile, fileName);
			}
			else {
				// Set the output file
				fileName = outFile.getName();
			}

			IConverter converter = null;
			switch (ft) {
			case WORD:
				converter = new WordConverter();
				break;
			case EXCEL:
				converter = new ExcelConverter();
				break;
			case POWEPOINT:
				converter = new PowerPointConverter();
				break;
			default:
				// No converter
				break;
			}
			if (converter == null) {
				// This is a problem!!!
				throw new Exception(new StringBuilder("Couldn't instantiate Converter for ").append(fileName).toString());
			}

			// Convert
			boolean ok = converter.convert(inFile, outFile);
			if (ok) {
				if (json) {
					StringBuffer buff = new StringBuffer();
					if (ok) {
						buff.append("{file:\"");
						buff.append(outFile.getAbsolutePath().replace('\\', '/'));
						buff.append("\"}");
						return buff.toString();
					}
					else {
						throw new Exception(new StringBuilder("Convertion of file ").append(inFile.getName()).append(" didn't work!").toString());
					}
				}
				else {
					return outFile.getAbsolutePath();
				}
			}
			else {
				throw new Exception(new StringBuilder("Process didn't produce a PDF for ").append(fileName).toString());
			}
		}
		else {
			throw new Exception(new StringBuilder("File not found or unreadable at ").append(inPath).toString());
		}
	}

	/**
	 * Connect Jacob at start
	 * @param config config
	 */
	private void start(ServletConfig config) {

		// Setup the Jacob context
		String jacobLib = new StringBuilder(String.valueOf(LibraryLoader.getPreferredDLLName())).append(".dll").toString();

		// User work dir
		String dir = new StringBuilder(String.valueOf(System.getProperty("user.home"))).append("/.servoy/").toString();

		// Force a general setup
		dir = config.getServletContext().getRealPath("/");
		System.setProperty("jacob.dll.path", new StringBuilder(String.valueOf(dir)).append("/WEB-INF/lib/").append(jacobLib).toString());

		ComThread.InitMTA();
	}

	/**
	 * Whether the file lies in the converter's folder
	 */
	private boolean isInFolder(File file) throws IOException {
		return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
	}

	private boolean hasExtension(String in) {
		if (!Utils.isEmpty(in)) {
			if (in.indexOf('.')>-1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the PDF filename
	 * @param in input file name
	 * @return the name with its extension replaced by .pdf
	 */
	private String getOutFileName(String in) {
		if (!Utils.isEmpty(in)) {
			int where = in.lastIndexOf('.');
			if (where>-1 && where<in.length()) {
				String fileName = in.substring(0, where);
				return new StringBuilder(fileName).append(".pdf").toString();
			}
		}
		return in;
	}

	private FileType getFileType(String in) {
		if (!Utils.isEmpty(in)) {
			int where = in.lastIndexOf('.');
			if (where>-1 && where<in.length()) {
				String ext = in.substring(where+1);
				if ("DOC".equalsIgnoreCase(ext)  || "DOCX".equalsIgnoreCase(ext)) {
					return FileType.WORD;
				}
				if ("XLS".equalsIgnoreCase(ext)  || "XLSX".equalsIgnoreCase(ext)) {
					return FileType.EXCEL;
				}
				if ("PPT".equalsIgnoreCase(ext)  || "PPTX".equalsIgnoreCase(ext)) {
					return FileType.POWEPOINT;
				}
			}
		}
		return null;
	}

	/**
	 * Helper method to return map of all URL parameters.
	 * @param query URL string
	 * @return map of key/value string pairs
	 */
	private static Map<String, List<String>> getUrlParameters(String query) {
		Map<String,List<String>> params = new HashMap<String,List<String>>();
		for (String param: query.split("&")) {
			String pair[] = param.split("=");
			try {
				String key = URLDecoder.decode(pair[0], "UTF-8");
				String value = "";

				List<String> values = null;
				if (pair.length > 1) {
					value = URLDecoder.decode(pair[1], "UTF-8");
				}
				values = params.get(key);
				if (values == null) {
					values = new ArrayList<String>();
					params.put(key, values);
				}
				values.add(value);

			} catch (UnsupportedEncodingException e) {
			}
		}
		return params;
	}

}

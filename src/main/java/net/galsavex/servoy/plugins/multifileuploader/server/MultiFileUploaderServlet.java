/*
 * Serves the upload page and stores the files of multipart uploads. doPost parses every part first
 * and takes the client id and target subfolder from form fields. It resolves that subfolder under
 * the service's upload folder and refuses it if it leaves that folder. It then writes each named
 * file part there and answers with the stored names. The servlet keeps no state of its own beyond
 * the service it is given.
 */
package net.galsavex.servoy.plugins.multifileuploader.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Web service "multifile": GET uploader.html gives the upload page, POST upload stores the files of a multipart
 * request (fields c: the client id, d: the folder relative to the upload folder) and answers their names joined by |.
 */
public class MultiFileUploaderServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	private final IMultiFileUploaderService service;

	public MultiFileUploaderServlet(final IMultiFileUploaderService service)
	{
		this.service = service;
	}

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
	{
		// getPathInfo is the part after the servlet mapping, so only the exact page name is
		// served.
		if (!"/uploader.html".equals(req.getPathInfo()))
		{
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		resp.setContentType("text/html;charset=UTF-8");
		try (InputStream in = MultiFileUploaderServlet.class.getResourceAsStream("uploader.html"))
		{
			in.transferTo(resp.getOutputStream());
		}
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
	{
		if (!"/upload".equals(req.getPathInfo()) || !ServletFileUpload.isMultipartContent(req))
		{
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		try
		{
			final List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(req);
			String clientId = null;
			String dir = "/";
			// Form fields are read in a separate first pass because they may come after the file
			// parts in the request.
			for (FileItem item : items)
			{
				if (item.isFormField() && "c".equals(item.getFieldName())) clientId = item.getString("UTF-8");
				if (item.isFormField() && "d".equals(item.getFieldName())) dir = item.getString("UTF-8");
			}
			// Both folders are made canonical so that .. segments and links are resolved before
			// comparing. A d of "/" resolves to the root itself.
			final File root = new File(service.getUploadFolder(clientId)).getCanonicalFile();
			final File folder = new File(root, dir).getCanonicalFile();
			// Path.startsWith compares whole name elements, so a sibling folder such as root plus
			// "2" does not pass. For example, d = "../x" lands beside the root and gets 403.
			if (!folder.toPath().startsWith(root.toPath()))
			{
				resp.sendError(HttpServletResponse.SC_FORBIDDEN, "The folder is outside the upload folder");
				return;
			}
			final StringBuilder names = new StringBuilder();
			for (FileItem item : items)
			{
				//keep the file name only, some browsers send the whole path
				final String name = item.isFormField() || item.getName() == null ? "" : new File(item.getName().replace('\\', '/')).getName();
				// Form fields and empty file inputs give an empty name and are skipped. A name
				// sent as C:\docs\a.pdf is stored as a.pdf.
				if (name.length() > 0)
				{
					item.write(new File(folder, name));
					if (names.length() > 0) names.append('|');
					names.append(name);
				}
			}
			resp.setContentType("text/plain;charset=UTF-8");
			resp.getWriter().write(names.toString());
		}
		catch (Exception ex)
		{
			// Any parse or write failure becomes a ServletException, and files written before it
			// stay in the folder.
			throw new ServletException(ex);
		}
	}
}

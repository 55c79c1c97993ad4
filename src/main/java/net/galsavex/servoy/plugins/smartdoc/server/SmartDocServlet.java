/*
 * Streams one stored file of a client's transfer folder back to a GET request. The request must
 * name a client and a file, and outside the developer the client must be a server process or
 * authenticated. The file is then resolved inside that client's folder and must stay inside it.
 * Its content type comes from the request or from the file extension, and the bytes are copied to
 * the response.
 */
package net.galsavex.servoy.plugins.smartdoc.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galsavex.servoy.plugins.smartdoc.utils.MimeExtensions;
import net.galsavex.servoy.plugins.smartdoc.utils.SmartDocUtils;

/**
 * Serves a stored original document: ?clientID=ID&file=PATH[&mimetype=TYPE], PATH relative to the save folder
 * of that client.
 */
public class SmartDocServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    private final SmartDocServerPlugin plugin;

    public SmartDocServlet(SmartDocServerPlugin plugin)
    {
        this.plugin = plugin;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        final String clientID = request.getParameter("clientID");
        final String fileName = request.getParameter("file");
        if (SmartDocUtils.isEmpty(clientID) || SmartDocUtils.isEmpty(fileName))
        {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "clientID and file are required");
            return;
        }
        // In the developer the client check is skipped; elsewhere an unknown client gets 403
        // before any folder is looked up.
        if (!plugin.isInDeveloper() && !(plugin.getApp().isServerProcess(clientID) || plugin.getApp().isAuthenticated(clientID)))
        {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Rejected unauthenticated access");
            return;
        }
        final File folder = plugin.getFileTransferFolder(clientID);
        final File file = folder == null ? null : new File(folder.getAbsoluteFile(), fileName);
        // Comparing canonical paths with the folder's path plus a separator sends any name that
        // resolves outside the folder (such as "../x"), or to the folder itself, to 404, as does a
        // missing folder or a name that is not a regular file.
        if (file == null || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) || !file.isFile())
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, fileName);
            return;
        }
        String mimeType = request.getParameter("mimetype");
        if (SmartDocUtils.isEmpty(mimeType))
        {
            final String extension = SmartDocUtils.getExtension(file.getName());
            mimeType = MimeExtensions.getString(extension);
            // A missing entry, or an entry equal to the extension itself, counts as unknown and
            // falls back to application/octet-stream.
            if (mimeType == null || mimeType.equals(extension))
            {
                mimeType = "application/octet-stream";
            }
        }
        response.setContentType(mimeType);
        response.setContentLengthLong(file.length());
        response.setHeader("Content-Disposition", "inline; filename=\"" + file.getName() + "\"");
        SmartDocUtils.sink(new FileInputStream(file), response.getOutputStream());
    }
}

package net.galsavex.servoy.plugins.multifileuploader.server;

import java.io.File;
import java.util.Properties;

/**
 * The upload folder comes from the server setting multifileuploader.uploadFolder, the folder multifileuploader in
 * the temporary folder when it is not set.
 */
public class MultiFileUploaderService implements IMultiFileUploaderService
{
	public static final String UPLOAD_FOLDER = "multifileuploader.uploadFolder";

	private final File folder;

	public MultiFileUploaderService(final Properties settings)
	{
		final String path = settings.getProperty(UPLOAD_FOLDER);
		folder = path == null ? new File(System.getProperty("java.io.tmpdir"), "multifileuploader") : new File(path);
		folder.mkdirs();
	}

	public String getUploadFolder(final String clientId)
	{
		return folder.getAbsolutePath();
	}
}

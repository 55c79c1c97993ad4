/*
 * Sends documents to the server service one at a time on a background thread, checking the owner's
 * stop flag before each. A document with a file is checked against its accepted extensions,
 * streamed in chunks, and then submitted. Every outcome, error or not, becomes a SubmitResult
 * passed to the owner's callback with the submit id. After the loop, finished or stopped, an index
 * optimization is requested and the callback is removed.
 */
package net.galsavex.servoy.plugins.smartdoc.client;

import com.servoy.j2db.util.Debug;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.List;
import java.util.UUID;

import net.galsavex.servoy.plugins.smartdoc.server.ISmartDocServerService;
import net.galsavex.servoy.plugins.smartdoc.utils.DocumentObject;
import net.galsavex.servoy.plugins.smartdoc.utils.InvalidFormatException;
import net.galsavex.servoy.plugins.smartdoc.utils.PluginHelp;
import net.galsavex.servoy.plugins.smartdoc.utils.SmartDocUtils;

public class SmartDocSubmitWorker implements Runnable {

	/**
	 * Each remote write sends up to 65,536 bytes; for example, a 150,000-byte file takes writes of
	 * 65,536, 65,536 and 18,928 bytes.
	 */
	private static final int CHUNK_BUFFER_SIZE = 64 * 1024;
	private final List<DocumentObject> documents;
	private final ISmartDocPluginProvider owner;
	private final Long id;

	public SmartDocSubmitWorker(Long id, List<DocumentObject> documents, ISmartDocPluginProvider owner) {
		this.id = id;
		this.documents = documents;
		this.owner = owner;
	}

	public void run() {
		SubmitResult result = null;
		final ISmartDocServerService service = owner.getService();
		final String clientID = owner.getApp().getClientID();
		// A missing service or an empty list does nothing, and no callback is invoked.
		if(service != null && documents != null && documents.size() > 0) {
			int current = 0;
			for (DocumentObject doc : documents) {
				if(owner.isProcessStopped()) {
					break;
				}
				long start = System.currentTimeMillis();
				try {
					// send file
					if(doc.getFile() != null) {
						// check if file is accepted
						String extension = SmartDocUtils.getExtension(doc.getFileName());
						// Only documents with a file are checked, and the extension comes from the
						// file name; a rejection is reported as ERROR_FORMAT.
						if(!SmartDocUtils.isAccepted(doc.getAccepted(), extension)) {
							throw new InvalidFormatException(extension.toUpperCase() + " file type is not in the list of accepted files!");
						}
						
						// send a file
						transferFile(doc);
					}
					// Text and URL documents go straight to submit. For files, the transfer has
					// already stored the server-side name on the document.
					result = service.submit(clientID, doc, null);
					if(result != null) {
						long time = System.currentTimeMillis() - start;
						// The elapsed milliseconds include the file transfer and are stored under
						// a key read from the resource strings.
						result.add(PluginHelp.getString("result.totalprocesstime"), time);
					} else {
						// A null result is turned into an exception, so it is reported as a remote
						// error like any other failure.
						throw new RemoteException("The server gave no result for document " + doc.getUUID());
					}
				} catch (InvalidFormatException ex) {
					result = new SubmitResult();
					result.setError(SubmitResult.ERROR_FORMAT);
					result.setErrorMessage(ex.getMessage());
				} catch(Exception ex) {
					result = new SubmitResult();
					result.setError(SubmitResult.EXCEPTION_REMOTE);
					result.setErrorMessage(ex.getMessage());
				}
				// With three documents, only current 2 gives true. A stop before the end means no
				// result is ever marked last.
				result.setLastDocument(current == (documents.size() - 1));
				current++;
				
				// send a callback method
				owner.callback(result, id);
			}
			// request  an index optimization 
			try {
				// A failed optimization is only logged; it does not reach the script.
				service.optimize(clientID, null);
			} catch (RemoteException ex) {
				Debug.error(ex);
			}
			// The callback is removed even after an early stop, so later calls with this id do
			// nothing.
			owner.removeCallback(id);
		}
	}

	/**
	 * Transfer the file in chunks according to CHUNK_BUFFER_SIZE
	 * 
	 * @param doc the document
	 */
	private void transferFile(DocumentObject doc) throws IOException {
		// Opens a server transfer identified by a UUID, streams the file through writeBytes, and
		// closes the transfer in finally, so the server's name for the file is set on the document
		// even after a partial write.
		ISmartDocServerService service = owner.getService();
		String clientID = owner.getApp().getClientID();
		InputStream is = null;
		UUID uuid = null;
		try {
			// open communication
			uuid = service.openTransfer(clientID, doc);
			// transfer file's bytes
			byte[] buffer = new byte[CHUNK_BUFFER_SIZE];
			is = new FileInputStream(doc.getFile());
			int read = is.read(buffer);
			while(read > -1) {
				// Only the bytes just read are sent, so the last, shorter chunk carries no
				// leftover buffer contents.
				service.writeBytes(uuid, buffer, 0, read);
				read = is.read(buffer);
			}
		} catch(IOException ex) {
			// This also catches RemoteException. The error is logged and thrown on, so the caller
			// reports it for this document instead of submitting it.
			Debug.error(ex);
			throw ex;
		} finally {
			// close communication
			try {
				if(uuid != null) {
					String newName = service.closeTransfer(uuid);
					doc.setNewName(newName);
				}
			} catch (RemoteException ex) {
			}
			try {
				if(is != null) {
					is.close();
				}
			} catch (IOException ex) {
			}
		}
	}
}

package net.galsavex.servoy.plugins.smartdoc.server;

import java.io.IOException;

/**
 * The receiving end of a document sent in chunks (openTransfer, writeBytes, closeTransfer).
 */
public interface ITransferObject
{
	/**
	 * Writes length bytes of the array from start.
	 */
	void write(byte[] bytes, int start, int length) throws IOException;

	/**
	 * Ends the transfer.
	 * 
	 * @return what the transfer produced (the stored file name for a file transfer)
	 */
	Object close();
}

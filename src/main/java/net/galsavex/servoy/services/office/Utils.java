package net.galsavex.servoy.services.office;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream and string helpers of the converter
 */
public class Utils {

	private static final int bufferSize = 65536;

	/**
	 * Copies in to out, then closes either stream when asked
	 */
	public static void sink(InputStream in, OutputStream out, boolean closeIn, boolean closeOut) throws IOException {
		try {
			byte[] buf = new byte[bufferSize];
			int bytesRead;
			while ((bytesRead = in.read(buf)) != -1) {
				out.write(buf, 0, bytesRead);
			}
			out.flush();
		}
		finally {
			if (closeIn) try { in.close(); } catch (IOException e) {}
			if (closeOut) try { out.close(); } catch (IOException e) {}
		}
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

}

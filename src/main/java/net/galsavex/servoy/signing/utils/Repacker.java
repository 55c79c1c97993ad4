package net.galsavex.servoy.signing.utils;

import java.io.File;

public class Repacker
{
	/**
	 * Pack200 normalisation is gone from Java 17 (its tools and API were removed), so the jar is
	 * returned as it is.
	 */
	public static File repack(File jar)
	{
		return jar;
	}
}

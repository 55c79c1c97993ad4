package net.galsavex.servoy.signing.utils;

/**
 * The Base64 calls CypherUtil makes, done by java.util.Base64.
 */
public class Base64
{
	public static String encodeBytes(byte[] source)
	{
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Line breaks and other non-alphabet characters in the text are skipped.
	 */
	public static byte[] decode(String s)
	{
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}

package net.galsavex.servoy.plugins.smartdoc.utils;

import java.io.IOException;

/**
 * A document whose format is not accepted or cannot be read.
 */
public class InvalidFormatException extends IOException
{
	private static final long serialVersionUID = 1L;

	public InvalidFormatException(String message)
	{
		super(message);
	}
}

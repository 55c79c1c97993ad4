// Stand-in for the host's API: the host's log.
package com.servoy.j2db.util;

/**
 * Prints to stderr here, unlike the host's own logger.
 */
public class Debug
{
	public static void log(Object message)
	{
		System.err.println("LOG " + message);
	}

	public static void log(Object message, Throwable t)
	{
		log(message);
		if (t != null) t.printStackTrace();
	}

	public static void error(Object message)
	{
		if (message instanceof Throwable) ((Throwable)message).printStackTrace();
		else System.err.println("ERROR " + message);
	}

	public static void error(Object message, Throwable t)
	{
		error(message);
		if (t != null) t.printStackTrace();
	}
}

/*
 * Script object that runs a whois lookup over a plain TCP socket and returns the server's reply as
 * one string. The shorter query overloads fill missing arguments from the server, port and timeout
 * fields, which the js_ getters and setters read and change, so a setServer call affects later
 * one-argument queries. Errors come back as the exception's message rather than being thrown.
 */
package net.galsavex.servoy.plugins.whois;

import com.servoy.j2db.scripting.IScriptObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

public class WhoisPluginProvider implements IScriptObject
{
	/**
	 * Defaults used by the overloads that leave out server, port or timeout.
	 */
	private String server = "whois.networksolutions.com";
	private int port = 43;
	private int timeout = 30000; // in milliseconds

	public String js_query(String domainName)
	{
		return js_query(domainName, server, port, timeout);
	}

	public String js_query(String domainName, String server)
	{
		return js_query(domainName, server, port, timeout);
	}

	public String js_query(String domainName, String server, int port)
	{
		return js_query(domainName, server, port, timeout);
	}

	/**
	 * Sends the domain name plus a space and CRLF, then reads lines until the server closes the
	 * connection; a reply of "A\nB" is returned as "A\r\nB\r\n".
	 */
	public String js_query(String domainName, String server, int port, int timeout)
	{
		try
		{
			Socket so = new Socket(server, port);
			// The socket has already connected in the constructor, so this limit applies to each
			// blocking read; a read waiting longer throws SocketTimeoutException, which the
			// IOException handler returns as text.
			so.setSoTimeout(timeout);
			BufferedReader r = new BufferedReader(new InputStreamReader(so.getInputStream()));
			DataOutputStream w = new DataOutputStream(so.getOutputStream());
			w.writeBytes(domainName + " \r\n");
			String line = null;
			StringBuffer b = new StringBuffer();
			while((line = r.readLine()) != null)
			{
				b.append(line);
				b.append("\r\n"); // readLine strips the linefeeds/carriage returns
			}
			w.close();
			r.close();
			so.close();
			return b.toString();
		}
		catch(IOException ioEx)
		{
			// The caller receives the message in place of reply text; it may be null when the
			// exception carries none.
			return ioEx.getLocalizedMessage();
		}
		catch(Exception ex)
		{
			return ex.getLocalizedMessage();
		}
	}

	public Class[] getAllReturnedTypes()
	{
		return null;
	}

	public String[] getParameterNames(String methodName)
	{
		// The same four names are returned for every method; brackets mark the optional arguments.
		return new String[] { "domainName", "[server]", "[port]", "[timeout] " };
	}

	public String getSample(String methodName)
	{
		StringBuffer b = new StringBuffer();
		b.append("\t// you call the whois server by providing a domain name and get the info in return:\n");
		b.append("\tvar result = plugins.whois.query('servoy.com');\n");
		b.append("\t// alternatively you can provide an alternate server (default is networksolutions.com):\n");
		b.append("\t//var result = plugins.whois.query('servoy.com','whois.internic.net');\n");
		b.append("\t// you can also provide a port if not standard (43 by default):\n");
		b.append("\t//var result = plugins.whois.query('servoy.com','whois.internic.net',43);\n");
		b.append("\t// and you can also provide a timeout length (unit is milliseconds, default is 30 seconds):\n");
		b.append("\t//var result = plugins.whois.query('servoy.com','whois.internic.net',43,30000);\n");

		return b.toString();
	}

	public String getToolTip(String methodName)
	{
		return "Calls a whois server to retrieve information about the domain name you provide";
	}

	public boolean isDeprecated(String methodName)
	{
		return false;
	}

	public String js_getServer()
	{
		return server;
	}

	public void js_setServer(String server)
	{
		this.server = server;
	}

	public int js_getPort()
	{
		return port;
	}

	public void js_setPort(int port)
	{
		this.port = port;
	}

	public int js_getTimeout()
	{
		return timeout;
	}

	public void js_setTimeout(int timeout)
	{
		this.timeout = timeout;
	}
}

/*
 * Runs the whois plug-in from scripts against a local whois server thread that answers from a
 * Properties map of domain to record. The queries use either the plug-in's server and port
 * properties or explicit arguments, and a closed port gives the connection error text rather than
 * an exception.
 */
package net.galsavex.servoy.plugins.whois;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import stubs.host.HostTest;
import stubs.whois.WhoisServer;

class WhoisPluginTest
{
	@Test
	void queryAnswersFromTheServerAndReportsNoMatch() throws Exception
	{
		Properties records = new Properties();
		records.setProperty("example.com", "Domain Name: EXAMPLE.COM\nRegistrar: Test Registrar");
		WhoisServer server = new WhoisServer(0, records);
		new Thread(server).start();
		try
		{
			String script = "plugins.whois.server = '127.0.0.1'; plugins.whois.port = " + server.getPort() + ";" +
				"plugins.whois.query('example.com') + '|' + plugins.whois.query('unknown.org', '127.0.0.1', " + server.getPort() + ", 5000)";
			// Answers come back with each line ending in CRLF. The unknown domain gets the
			// server's no-match line in upper case.
			assertEquals("Domain Name: EXAMPLE.COM\r\nRegistrar: Test Registrar\r\n|No match for \"UNKNOWN.ORG\".\r\n", HostTest.run(script));
		}
		finally
		{
			server.close();
		}
	}

	@Test
	void noServerListeningGivesTheExceptionMessage() throws Exception
	{
		int port;
		// Opening and at once closing a socket on port 0 yields a port that was just free, where
		// nothing listens.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		String result = HostTest.run("plugins.whois.query('example.com', '127.0.0.1', " + port + ")");
		assertTrue(result.contains("Connection refused"), result);
	}
}

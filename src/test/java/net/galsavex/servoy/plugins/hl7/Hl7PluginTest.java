package net.galsavex.servoy.plugins.hl7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import stubs.hl7.Hl7Peer;
import stubs.host.Host;
import stubs.host.HostTest;

class Hl7PluginTest
{
	private static String settings(int port)
	{
		return "var hl7 = plugins.hl7; hl7.server = '127.0.0.1'; hl7.port = " + port + "; hl7.timeout = 2000;" +
			"function msg(id) { return 'MSH|^~\\\\&|APP|CLINIC|LAB|HOSP|20240101120000||ADT^A01|' + id + '|P|2.3\\nPID|1||12345'; }";
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket free = new ServerSocket(0))
		{
			return free.getLocalPort();
		}
	}

	@Test
	void syncReplyAcknowledgesEachMessagesControlId() throws Exception
	{
		Hl7Peer peer = new Hl7Peer(0);
		new Thread(peer).start();
		try
		{
			String[] r = HostTest.run(settings(peer.getPort()) +
				"hl7.getVersion() + '#' + hl7.sendAndRetrieve(msg('CTRL1')) + '#' + hl7.sendAndRetrieve(msg('CTRL2'))").split("#");
			assertEquals("1.0", r[0]);
			assertTrue(r[1].startsWith("\u000bMSH|") && r[1].endsWith("\rMSA|AA|CTRL1"), r[1]);
			assertTrue(r[2].endsWith("\rMSA|AA|CTRL2"), r[2]);
		}
		finally
		{
			peer.close();
		}
	}

	@Test
	void callbackGetsTheReplyOrTheException() throws Exception
	{
		Hl7Peer peer = new Hl7Peer(0);
		new Thread(peer).start();
		Host host = HostTest.start();
		try
		{
			host.run(settings(peer.getPort()) + "var out = [];" +
				"function onReply(m, e) { out.push(e ? 'E:' + e.getMessage() + '|' + e.getStackTrace().split('\\n')[0] : 'R:' + m); }" +
				"var r1 = hl7.sendAndRetrieve(msg('CB1'), onReply);" +
				"hl7.port = " + freePort() + "; hl7.retries = 1; var r2 = hl7.sendAndRetrieve(msg('CB2'), onReply);", "test.js");
			String[] r = String.valueOf(host.run("r1 + '#' + r2 + '#' + out.sort().join('#')", "test.js")).split("#");
			assertEquals("null", r[0]);
			assertEquals("null", r[1]);
			assertTrue(r[2].startsWith("E:java.net.ConnectException: Connection refused|net.galsavex.servoy.plugins.hl7.Hl7Exception"), r[2]);
			assertTrue(r[3].startsWith("R:\u000bMSH|") && r[3].endsWith("\rMSA|AA|CB1"), r[3]);
		}
		finally
		{
			host.shutdown();
			peer.close();
		}
	}

	@Test
	void aReplyClosedWithoutTheTerminatorIsKeptWhole() throws Exception
	{
		final ServerSocket peer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket so = peer.accept())
			{
				String got = "";
				for (int ch; !got.endsWith(Hl7Peer.END) && (ch = so.getInputStream().read()) != -1; )
					got += (char)ch;
				so.getOutputStream().write("MSH|ACK\rMSA|AA|C1".getBytes());
			}
			catch (Exception e)
			{
			}
		}).start();
		try
		{
			assertEquals("MSH|ACK\rMSA|AA|C1", HostTest.run(settings(peer.getLocalPort()) + "hl7.sendAndRetrieve(msg('C1'))"));
		}
		finally
		{
			peer.close();
		}
	}

	@Test
	void badSettingsThrowHl7Exception() throws Exception
	{
		String result = HostTest.run(settings(2575) + "var out = [];" +
			"function attempt(f) { try { f(); out.push('no error'); } catch (e) { out.push(e.javaException.getClass().getSimpleName() + ':' + e.javaException.getMessage()); } }" +
			"attempt(function() { hl7.server = ''; hl7.sendAndRetrieve(msg('B1')); }); hl7.server = '127.0.0.1';" +
			"attempt(function() { hl7.port = 0; hl7.sendAndRetrieve(msg('B2')); }); hl7.port = 2575;" +
			"attempt(function() { hl7.endingPattern = ''; hl7.sendAndRetrieve(msg('B3')); });" +
			"out.join('/')");
		assertEquals("Hl7Exception:java.lang.IllegalArgumentException: No server has been configured/" +
			"Hl7Exception:java.lang.IllegalArgumentException: No port has been configured or undefined port/" +
			"Hl7Exception:java.lang.IllegalArgumentException: No endingPattern has been configured", result);
	}

	@Test
	void noPeerGivesTheExceptionAfterTheRetries() throws Exception
	{
		String refused = HostTest.run(settings(freePort()) + "try { hl7.sendAndRetrieve(msg('N1')); 'no error' } catch (e) { e.javaException.getMessage() }");
		assertEquals("java.net.ConnectException: Connection refused", refused);
		// a listener that closes without a reply: each attempt opens a new connection, then the exception
		final ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		final AtomicInteger attempts = new AtomicInteger();
		new Thread(() -> {
			while (!silent.isClosed())
				try (Socket so = silent.accept())
				{
					attempts.incrementAndGet();
				}
				catch (Exception e)
				{
				}
		}).start();
		try
		{
			String result = HostTest.run(settings(silent.getLocalPort()) + "hl7.retries = 2; try { hl7.sendAndRetrieve(msg('N2')); 'no error' } catch (e) { e.javaException.getMessage() }");
			assertEquals("No valid response received", result);
			assertEquals(2, attempts.get());
		}
		finally
		{
			silent.close();
		}
	}
}

// Stand-in for a whois server: answers each query line (a name, a space, CRLF) from a records file,
// a properties file of domain=text (\n for new lines), with a no-match line otherwise, then closes.
// Usage: WhoisServer port records.properties   (listens on 127.0.0.1; port 0 picks a free one)
package stubs.whois;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class WhoisServer implements Runnable
{
	private final ServerSocket socket;
	private final Properties records;

	public WhoisServer(int port, Properties records) throws Exception
	{
		this.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.records = records;
	}

	public int getPort()
	{
		return socket.getLocalPort();
	}

	public static void main(String[] args) throws Exception
	{
		Properties records = new Properties();
		try (InputStream in = new FileInputStream(args[1]))
		{
			records.load(in);
		}
		WhoisServer server = new WhoisServer(Integer.parseInt(args[0]), records);
		System.out.println("whois stand-in on 127.0.0.1:" + server.getPort());
		server.run();
	}

	public void run()
	{
		while (!socket.isClosed())
		{
			try (Socket so = socket.accept())
			{
				String query = new BufferedReader(new InputStreamReader(so.getInputStream(), StandardCharsets.UTF_8)).readLine();
				String name = query == null ? "" : query.trim().toLowerCase();
				String text = records.getProperty(name);
				if (text == null) text = "No match for \"" + name.toUpperCase() + "\".";
				OutputStream out = so.getOutputStream();
				out.write((text.replace("\n", "\r\n") + "\r\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
			catch (Exception e)
			{
				if (!socket.isClosed()) e.printStackTrace();
			}
		}
	}

	public void close() throws Exception
	{
		socket.close();
	}
}

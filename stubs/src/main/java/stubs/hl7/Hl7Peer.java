// Stand-in for a remote HL7 endpoint (an MLLP-style listener): per connection it reads one framed message (the
// plug-in's default framing: a vertical tab before, CR FS CR after) and answers, framed the same way, an ACK built from
// its MSH segment (sender and receiver swapped, MSH-10 as MSA-2), then closes.
// Usage: Hl7Peer port   (listens on 127.0.0.1; port 0 picks a free one)
package stubs.hl7;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Hl7Peer implements Runnable
{
	public static final String START = "\u000b";
	public static final String END = "\r\u001c\r";

	private final ServerSocket socket;

	public Hl7Peer(int port) throws Exception
	{
		this.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort()
	{
		return socket.getLocalPort();
	}

	public static void main(String[] args) throws Exception
	{
		Hl7Peer peer = new Hl7Peer(Integer.parseInt(args[0]));
		System.out.println("HL7 peer stand-in on 127.0.0.1:" + peer.getPort());
		peer.run();
	}

	public void run()
	{
		while (!socket.isClosed())
		{
			try (Socket so = socket.accept())
			{
				InputStream in = so.getInputStream();
				StringBuilder b = new StringBuilder();
				int ch;
				while (!b.toString().endsWith(END) && (ch = in.read()) != -1)
					b.append((char)ch);
				String message = b.toString();
				if (message.startsWith(START)) message = message.substring(START.length());
				if (message.endsWith(END)) message = message.substring(0, message.length() - END.length());
				OutputStream out = so.getOutputStream();
				out.write((START + ack(message) + END).getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
			catch (Exception e)
			{
				if (!socket.isClosed()) e.printStackTrace();
			}
		}
	}

	/** MSH of the reply with sending and receiving application/facility swapped, then MSA|AA|control id. */
	static String ack(String message)
	{
		for (String segment : message.split("\r"))
		{
			if (!segment.startsWith("MSH|")) continue;
			String[] f = segment.split("\\|", -1);
			String[] msh = new String[Math.max(f.length, 12)];
			for (int i = 0; i < msh.length; i++)
				msh[i] = i < f.length ? f[i] : "";
			String trigger = msh[8].contains("^") ? msh[8].substring(msh[8].indexOf('^') + 1).split("\\^")[0] : "";
			return "MSH|" + msh[1] + "|" + msh[4] + "|" + msh[5] + "|" + msh[2] + "|" + msh[3] + "|" +
				new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "||ACK" + (trigger.isEmpty() ? "" : "^" + trigger) + "|ACK" + msh[9] + "|" +
				msh[10] + "|" + msh[11] + "\rMSA|AA|" + msh[9];
		}
		return "MSH|^~\\&|||||" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "||ACK||P|2.3\rMSA|AR|";
	}

	public void close() throws Exception
	{
		socket.close();
	}
}

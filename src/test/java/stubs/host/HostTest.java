package stubs.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs scripts through the host runner, as the README's start command does. */
public final class HostTest
{
	private HostTest()
	{
	}

	public static Host start(String... settings) throws Exception
	{
		Properties p = new Properties();
		p.setProperty("host.port", "0");
		for (int i = 0; i + 1 < settings.length; i += 2)
			p.setProperty(settings[i], settings[i + 1]);
		return new Host(p);
	}

	/** Runs the script in a fresh host and returns the value of its last statement as a string. */
	public static String run(String script, String... settings) throws Exception
	{
		Host host = start(settings);
		try
		{
			return String.valueOf(host.run(script, "test.js"));
		}
		finally
		{
			host.shutdown();
		}
	}

	/** The first group of the regex's first match in the text (a page of the web client, say); fails without one. */
	public static String find(String regex, String text)
	{
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(m.find(), text);
		return m.group(1);
	}
}

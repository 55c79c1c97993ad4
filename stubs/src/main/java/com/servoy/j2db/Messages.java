// Stand-in for the host's API: the client's i18n texts; a text starting with "i18n:" is a key looked up through
// the running client (the host runner's i18n.messages file).
package com.servoy.j2db;

import com.servoy.j2db.plugins.IClientPluginAccess;

public class Messages
{
	private static volatile IClientPluginAccess client;

	public static void setClient(IClientPluginAccess access)
	{
		client = access;
	}

	public static String getStringIfPrefix(String text)
	{
		if (text != null && text.startsWith("i18n:") && client != null) return client.getI18NMessage(text.substring(5), null);
		return text;
	}
}

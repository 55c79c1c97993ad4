// Stand-in for the host's application server registry: the host runner is a running application server, not a
// developer start, so server plug-ins check their clients against it.
package com.servoy.j2db.server.shared;

public class ApplicationServerSingleton
{
	private static final ApplicationServerSingleton SERVER = new ApplicationServerSingleton();

	public static ApplicationServerSingleton get()
	{
		return SERVER;
	}

	public boolean isDeveloperStartup()
	{
		return false;
	}
}

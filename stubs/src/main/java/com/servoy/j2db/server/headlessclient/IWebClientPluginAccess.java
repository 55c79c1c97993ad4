// Stand-in for the host's API: what the web client gives its plug-ins (the web client stand-in is stubs.web).
package com.servoy.j2db.server.headlessclient;

import com.servoy.j2db.plugins.IClientPluginAccess;

public interface IWebClientPluginAccess extends IClientPluginAccess
{
	IPageContributor getPageContributor();
}

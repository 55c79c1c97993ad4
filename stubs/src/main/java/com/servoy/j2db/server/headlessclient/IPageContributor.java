// Stand-in for the host's API: adds behaviours and dynamic JavaScript to the web client's page.
package com.servoy.j2db.server.headlessclient;

import org.apache.wicket.behavior.IBehavior;

public interface IPageContributor
{
	void addBehavior(String name, IBehavior behavior);

	IBehavior getBehavior(String name);

	void addDynamicJavaScript(String script);
}

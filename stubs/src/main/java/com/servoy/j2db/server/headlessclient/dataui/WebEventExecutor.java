// Stand-in for the host's API: the web client's event handling; generateResponse adds what the scripts changed on
// the page (here the dynamic JavaScript of the page contributor) to the ajax response.
package com.servoy.j2db.server.headlessclient.dataui;

import org.apache.wicket.Page;
import org.apache.wicket.ajax.AjaxRequestTarget;

import stubs.web.WebClientPage;

public class WebEventExecutor
{
	public static void generateResponse(AjaxRequestTarget target, Page page)
	{
		if (page instanceof WebClientPage) ((WebClientPage)page).getPageContributor().respond(target);
	}
}

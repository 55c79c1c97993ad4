// Stand-in for the web client: its one page. The Run button calls the solution's global method onAction in an ajax
// request, as a button on a form of the web client would.
package stubs.web;

import com.servoy.j2db.server.headlessclient.dataui.WebEventExecutor;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.WebPage;

public class WebClientPage extends WebPage
{
	private final PageContributor contributor = new PageContributor();

	public WebClientPage()
	{
		add(contributor);
		final WebClientPluginAccess access = ((WebClientServlet.WebClient)getApplication()).getAccess();
		access.setPage(this);
		add(new AjaxLink<Void>("run")
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void onClick(AjaxRequestTarget target)
			{
				try
				{
					access.executeMethod(null, "onAction", new Object[0], false);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
				WebEventExecutor.generateResponse(target, getPage());
			}
		});
	}

	public PageContributor getPageContributor()
	{
		return contributor;
	}
}

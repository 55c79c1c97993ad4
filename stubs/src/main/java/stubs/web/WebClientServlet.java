// Stand-in for the web client: a Wicket 1.4 application with one page (WebClientPage), served by the host runner at
// /servoy-webclient/ when application.type is 5. Requests are handled one at a time, each in a Context of the host.
package stubs.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.wicket.protocol.http.HttpSessionStore;
import org.apache.wicket.protocol.http.IWebApplicationFactory;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.protocol.http.WicketFilter;
import org.apache.wicket.protocol.http.WicketServlet;
import org.apache.wicket.session.ISessionStore;
import org.mozilla.javascript.Context;

import stubs.host.Host;

/**
 * Has its filter create a WebClient over the shared host, and handles requests one at a time by
 * locking the host, entering a script Context before each request and exiting it afterwards, even
 * when handling fails.
 */
public class WebClientServlet extends WicketServlet
{
	private static final long serialVersionUID = 1L;

	private final Host host;

	public WebClientServlet(Host host)
	{
		this.host = host;
	}

	@Override
	protected WicketFilter newWicketFilter()
	{
		return new WicketFilter()
		{
			@Override
			protected IWebApplicationFactory getApplicationFactory()
			{
				return new IWebApplicationFactory()
				{
					public WebApplication createApplication(WicketFilter filter)
					{
						return new WebClient(host);
					}
				};
			}
		};
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		synchronized (host)
		{
			host.enter();
			try
			{
				super.service(req, resp);
			}
			finally
			{
				Context.exit();
			}
		}
	}

	public static class WebClient extends WebApplication
	{
		private final Host host;

		WebClient(Host host)
		{
			this.host = host;
		}

		WebClientPluginAccess getAccess()
		{
			return (WebClientPluginAccess)host.getAccess();
		}

		@Override
		public Class<WebClientPage> getHomePage()
		{
			return WebClientPage.class;
		}

		@Override
		public String getConfigurationType()
		{
			return DEPLOYMENT;
		}

		@Override
		protected ISessionStore newSessionStore()
		{
			return new HttpSessionStore(this);
		}
	}
}

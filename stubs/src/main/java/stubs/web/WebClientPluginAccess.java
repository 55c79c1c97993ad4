// Stand-in for the web client: its plug-in access. Scripts run on the thread of the page's request, in the Context
// that WebClientServlet entered for it.
package stubs.web;

import com.servoy.j2db.plugins.ClientPluginAccessProvider;
import com.servoy.j2db.server.headlessclient.IPageContributor;
import com.servoy.j2db.server.headlessclient.IWebClientPluginAccess;

import org.apache.wicket.RequestCycle;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

import stubs.host.Host;

/**
 * Inside a Wicket request, calls the function directly in the host's solution scope with its
 * arguments converted by javaToJS; otherwise it defers to the superclass.
 */
public class WebClientPluginAccess extends ClientPluginAccessProvider implements IWebClientPluginAccess
{
	private WebClientPage page;

	public WebClientPluginAccess(Host host)
	{
		super(host);
	}

	void setPage(WebClientPage page)
	{
		this.page = page;
	}

	public IPageContributor getPageContributor()
	{
		return page == null ? null : page.getPageContributor();
	}

	@Override
	public Object executeFunction(Function function, Object[] arguments, boolean async) throws Exception
	{
		if (RequestCycle.get() == null) return super.executeFunction(function, arguments, async);
		Scriptable scope = host.getSolutionScope();
		Object[] args = new Object[arguments == null ? 0 : arguments.length];
		for (int i = 0; i < args.length; i++)
			args[i] = Context.javaToJS(arguments[i], scope);
		return function.call(Context.getCurrentContext(), scope, scope, args);
	}
}

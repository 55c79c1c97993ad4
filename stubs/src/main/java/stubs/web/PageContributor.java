// Stand-in for the web client: the page contributor of the web client's page. Behaviours are added to the page under
// a name; the dynamic JavaScript runs in the browser with the next response (ajax or a full render of the page).
package stubs.web;

import com.servoy.j2db.server.headlessclient.IPageContributor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.AbstractBehavior;
import org.apache.wicket.behavior.IBehavior;
import org.apache.wicket.markup.html.IHeaderResponse;

public class PageContributor extends AbstractBehavior implements IPageContributor
{
	private static final long serialVersionUID = 1L;

	private final Map<String, IBehavior> behaviors = new HashMap<String, IBehavior>();
	private final List<String> scripts = new ArrayList<String>();
	private Component page;

	@Override
	public void bind(Component component)
	{
		page = component;
	}

	public void addBehavior(String name, IBehavior behavior)
	{
		if (behaviors.get(name) == behavior) return;
		behaviors.put(name, behavior);
		page.add(behavior);
	}

	public IBehavior getBehavior(String name)
	{
		return behaviors.get(name);
	}

	public synchronized void addDynamicJavaScript(String script)
	{
		scripts.add(script);
	}

	@Override
	public synchronized void renderHead(IHeaderResponse response)
	{
		for (String script : scripts)
			response.renderOnDomReadyJavascript(script);
		scripts.clear();
	}

	public synchronized void respond(AjaxRequestTarget target)
	{
		for (String script : scripts)
			target.appendJavascript(script);
		scripts.clear();
	}
}

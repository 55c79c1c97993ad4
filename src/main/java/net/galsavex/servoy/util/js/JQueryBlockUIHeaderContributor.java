/*
 * Wicket behavior that, whenever the page or component holding it renders its header, adds a
 * script tag for the jQuery blockUI plugin file packaged beside this class.
 */
package net.galsavex.servoy.util.js;

import org.apache.wicket.behavior.AbstractBehavior;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.markup.html.resources.JavascriptResourceReference;

/**
 * <p>
 * Actually contributes the "jquery.blockUI.js" to the page.
 * </p>
 */
public class JQueryBlockUIHeaderContributor extends AbstractBehavior
{
	private static final long serialVersionUID = 1L;

	/**
	 * The path is resolved relative to this class's package, so the script file must sit in the
	 * same package on the classpath.
	 */
	private static final JavascriptResourceReference BLOCKUI_JS = new JavascriptResourceReference(JQueryBlockUIHeaderContributor.class,
			"jquery.blockUI.js");

	public static final String BEHAVIOR_TAG = "net.galsavex.servoy.util.js.jquery.blockUI";

	@Override
	public void renderHead(final IHeaderResponse response)
	{
		super.renderHead(response);
		// Wicket's header response skips repeated references, so the script appears once per page.
		response.renderJavascriptReference(BLOCKUI_JS);
	}
}

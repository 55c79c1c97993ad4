/*
 * Wicket behavior that adds a script tag for the bundled minified jQuery library to the header of
 * the page or component holding it.
 */
package net.galsavex.servoy.util.js;

import org.apache.wicket.behavior.AbstractBehavior;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.markup.html.resources.CompressedResourceReference;

/**
 * <p>
 * Actually contributes the "jquery-1.3.2.min.js" to the page.
 * </p>
 */
public class JQueryHeaderContributor extends AbstractBehavior
{
	private static final long serialVersionUID = 1L;

	/**
	 * A compressed reference lets Wicket serve the file gzip-encoded to browsers that accept it;
	 * the file is looked up in this class's package on the classpath.
	 */
	private static final CompressedResourceReference JQUERY_JS = new CompressedResourceReference(JQueryHeaderContributor.class,
			"jquery-1.3.2.min.js");

	public static final String BEHAVIOR_TAG = "jquery.min.js";

	@Override
	public void renderHead(final IHeaderResponse response)
	{
		super.renderHead(response);
		response.renderJavascriptReference(JQUERY_JS);
	}
}

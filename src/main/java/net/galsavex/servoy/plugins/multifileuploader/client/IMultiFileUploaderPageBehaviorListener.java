/*
 * Declares the listener interface of the uploader's callback behaviour and its request listener. A
 * request naming this interface is handed to the behaviour attached to the component, not to the
 * component itself.
 */
package net.galsavex.servoy.plugins.multifileuploader.client;

import org.apache.wicket.Component;
import org.apache.wicket.IRequestTarget;
import org.apache.wicket.Page;
import org.apache.wicket.RequestListenerInterface;
import org.apache.wicket.behavior.IBehaviorListener;
import org.apache.wicket.request.RequestParameters;
import org.apache.wicket.request.target.component.listener.BehaviorRequestTarget;

/**
 * Listener interface of the callback behaviour: its requests go to the behaviour of the component.
 */
public interface IMultiFileUploaderPageBehaviorListener extends IBehaviorListener
{
	public static final RequestListenerInterface INTERFACE = new RequestListenerInterface(IMultiFileUploaderPageBehaviorListener.class)
	{
		@Override
		public IRequestTarget newRequestTarget(final Page page, final Component component, final RequestListenerInterface listener,
			final RequestParameters requestParameters)
		{
			// The target picks the behaviour of the component from the request parameters and
			// calls it.
			return new BehaviorRequestTarget(page, component, listener, requestParameters);
		}
	};
}

/*
 * Supplies Servoy with a drag-and-drop chooser that also takes Outlook mails. The chooser is
 * created once, on the first request in a mode that checkAppMode accepts, and any other mode gets
 * null. An email format string is kept in a field and forwarded to that chooser.
 */
package net.galsavex.servoy.beans.dnd.outlook;

import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.ui.IComponent;

import net.galsavex.servoy.beans.dnd.DnDFileBean;

/**
 * Implements an Outlook DnD Bean for Servoy.
 */
public class DnDOutlookBean extends DnDFileBean
{

	private String emailFormat;

	@Override
	public IComponent getBeanInstance(int mode, IClientPluginAccess app, Object[] args)
	{
		if (checkAppMode(mode))
		{
			if (component == null)
			{
				component = new DnDOutlookChooser();
				component.setApp(app);
				init();
			}

			return component;
		}

		return null;
	}

	@Override
	protected void init()
	{
		super.init();
		// Sends on a format that was set before the chooser existed. The chooser ignores a null or
		// blank value and keeps its default pattern.
		setEmailFormat(emailFormat);
	}

	public String getEmailFormat()
	{
		return emailFormat;
	}

	public void setEmailFormat(String fmt)
	{
		emailFormat = fmt;
		if (component != null)
			((DnDOutlookChooser) component).js_setEmailFormat(emailFormat);
	}

}

/*
 * Connects a Servoy bean factory to a DnDFileChooser component. Each setter stores its value in a
 * field and forwards it only once the component exists, so values set beforehand are kept. The
 * first getBeanInstance call in a supported mode creates the component, gives it the client plugin
 * access and replays every stored value through init. Later calls return that same instance.
 * Headless and web clients get null and an error log instead. Getters return the stored field,
 * never a value read back from the component.
 */
package net.galsavex.servoy.beans.dnd;

import com.servoy.j2db.IServoyBeanFactory;
import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.ui.IComponent;
import com.servoy.j2db.util.Debug;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.border.Border;

public class DnDFileBean implements IServoyBeanFactory
{
	/**
	 * Created lazily in getBeanInstance and null until then, so every setter checks it before
	 * forwarding.
	 */
	protected DnDFileChooser component;

	private Border border;
	private Color background, foreground;
	private Font font;
	private Point location;
	private Dimension size;
	private boolean opaque = true;
	private boolean visible = true;
	private String name, toolTipText, titleText, onDrop, onOmit;
	/**
	 * Default label, pushed to the component by init unless a setter replaces it first.
	 */
	private String popupOmitString = "Omit";
	private String accept;
	private boolean recurseFolders;

	@Override
	public IComponent getBeanInstance(int appMode, IClientPluginAccess app, Object[] params)
	{
		// An unsupported mode returns null without creating the component, so stored values are
		// never applied.
		if (checkAppMode(appMode))
		{
			if (component == null)
			{
				component = new DnDFileChooser();
				component.setApp(app);
				// init follows setApp, so the component already holds the client access when the
				// stored values are replayed.
				init();
			}
			return component;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns false only for headless and web clients, logging each refusal; every other mode is
	 * accepted.
	 */
	protected boolean checkAppMode(int appMode)
	{
		/* application modes 4 and 5 are not supported */
		if ((appMode == IClientPluginAccess.HEADLESS_CLIENT) || (appMode == IClientPluginAccess.WEB_CLIENT))
		{
			Debug.error(getClass().getSimpleName() + " is not web-client compatible: It will do nothing more!");
			return false;
		}
		return true;
	}

	protected void init()
	{
		setAccept(accept);
		setBackground(background);
		setBorder(border);
		setFont(font);
		setForeground(foreground);
		setLocation(location);
		setName(name);
		setOnDrop(onDrop);
		setOnOmit(onOmit);
		setOpaque(opaque);
		setPopupOmitString(popupOmitString);
		setRecurseFolders(recurseFolders);
		setSize(size);
		setTitleText(titleText);
		setToolTipText(toolTipText);

		// The starting visibility is passed to component.init rather than setComponentVisible, and
		// only after all other stored properties have been applied.
		component.init(visible);
	}

	public String getToolTipText()
	{
		return toolTipText;
	}

	public void setToolTipText(String text)
	{
		this.toolTipText = text;
		if (component != null) component.setToolTipText(text);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
		if (component != null) component.setName(name);
	}

	public Border getBorder()
	{
		return this.border;
	}

	public void setBorder(Border border)
	{
		this.border = border;
		// A null border is stored but not forwarded, so it cannot clear a border already on the
		// component; background, font, location and size skip null the same way.
		if (component != null && border != null) component.setBorder(border);
	}

	public Color getForeground()
	{
		return foreground;
	}

	public void setForeground(Color cl)
	{
		foreground = cl;
		if (component != null) component.setForeground(cl);
	}

	public Color getBackground()
	{
		return background;
	}

	public void setBackground(Color cl)
	{
		this.background = cl;
		if (component != null && cl != null) component.setBackground(cl);
	}

	public Font getFont()
	{
		return font;
	}

	public void setFont(Font font)
	{
		this.font = font;
		if (component != null && font != null) component.setFont(font);
	}

	public Point getLocation()
	{
		return location;
	}

	public void setLocation(Point location)
	{
		this.location = location;
		if (component != null && location != null) component.setLocation(location);
	}

	public Dimension getSize()
	{
		return size;
	}

	public void setSize(Dimension size)
	{
		this.size = size;
		if (component != null && size != null) component.setSize(size);
	}

	/**
	 * bounds must be non-null; its location and size are split and applied through the two
	 * setters, each with its own null check.
	 */
	public void setBounds(Rectangle bounds)
	{
		setLocation(bounds.getLocation());
		setSize(bounds.getSize());
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
		// After creation, visibility goes through setComponentVisible, unlike the starting value
		// that init passes to component.init.
		if (component != null) component.setComponentVisible(visible);
	}

	public boolean isOpaque()
	{
		return opaque;
	}

	public void setOpaque(boolean opaque)
	{
		this.opaque = opaque;
		if (component != null) component.setOpaque(opaque);
	}

	public String getOnDrop()
	{
		return onDrop;
	}

	public void setOnDrop(String onDrop)
	{
		this.onDrop = onDrop;
		if (component != null) component.setOnDrop(onDrop);
	}

	public String getOnOmit()
	{
		return onOmit;
	}

	public void setOnOmit(String onOmit)
	{
		this.onOmit = onOmit;
		if (component != null) component.setOnOmit(onOmit);
	}

	public String getPopupOmitString()
	{
		return popupOmitString;
	}

	public void setPopupOmitString(String s)
	{
		this.popupOmitString = s;
		if (component != null) component.setPopupOmitString(s);
	}

	public boolean isRecurseFolders()
	{
		return recurseFolders;
	}

	public void setRecurseFolders(boolean b)
	{
		recurseFolders = b;
		if (component != null) component.setRecurseFolders(b);
	}

	public String getTitleText()
	{
		return titleText;
	}

	public void setTitleText(String text)
	{
		this.titleText = text;
		if (component != null) component.setTitleText(text);
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
		if (component != null) component.setAccept(accept);
	}
}

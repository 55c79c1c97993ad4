/*
 * Adapts a drag-and-drop file component for the Servoy client and keeps its designer properties in
 * fields. getBeanInstance builds the DnDFileChooser once, for non-web modes only, gives it the
 * plugin access object, and then has init copy every stored property onto it. After that, each
 * setter stores the new value and also passes it straight to the live component. For border,
 * background, font, location and size, a null is stored but not passed on, so the component keeps
 * its previous value.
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

public class DnDFileBean implements IServoyBeanFactory {
	/**
	 * Stays null until the first supported getBeanInstance call and is reused after that, which is
	 * why every setter checks it before forwarding.
	 */
	private DnDFileChooser component;

	/**
	 * These fields hold property values set before the component exists, so init can copy them
	 * onto it later.
	 */
	private Border border;
	private Color background;
	private Color foreground;
	private Font font;
	private Point location;
	private Dimension size;
	/**
	 * Defaults match a visible, opaque component when the designer sets neither property.
	 */
	private boolean opaque = true;
	private boolean visible = true;
	private String name;
	private String toolTipText;
	private String titleText;
	private String onDrop;
	private String onOmit;
	private String popupOmitString = "Omit"; //NOI18N
	private String accept;
	private boolean recurseFolders;

	@Override
	public IComponent getBeanInstance(int appMode, IClientPluginAccess app, Object args[]) {
		// application modes 4 and 5 are web clients, which this bean does not support
		if (appMode == IClientPluginAccess.HEADLESS_CLIENT || appMode == IClientPluginAccess.WEB_CLIENT)
		{
			// Returning null means these client modes get no component at all.
			Debug.error(getClass().getSimpleName() + " is not web-client compatible: It will do nothing more!");
			return null;
		}
		// Lazy creation: later calls return the same DnDFileChooser and skip init, so property
		// changes after that must come through the setters.
		if (component == null) {
			component = new DnDFileChooser();
			component.setApp(app);
			// init runs once the component is assigned, so each setter's non-null branch is taken
			// and the value reaches the component.
			init();
		}
		return component;

	}

	/**
	 * Copies every stored property onto the new component by calling its own setter, so the same
	 * null rules apply as for later changes.
	 */
	private void init() {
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
		// Visibility is handed to component.init rather than a setter, while later changes go
		// through setComponentVisible.
		component.init(visible);
	}

	public String getToolTipText() {
		return toolTipText;
	}

	public void setToolTipText(String toolTipText) {
		this.toolTipText = toolTipText;
		if (component != null) {
			component.setToolTipText(toolTipText);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		if (component != null) {
			component.setName(name);
		}
	}

	public Border getBorder() {
		return border;
	}

	public void setBorder(Border border) {
		this.border = border;
		if (component != null) {
			// Here null is stored but not forwarded, so the component keeps its current border.
			if (border != null) {
				component.setBorder(border);
			}
		}
	}

	public Color getForeground() {
		return foreground;
	}

	public void setForeground(Color foreground) {
		this.foreground = foreground;
		if (component != null) {
			// Unlike background, a null foreground is forwarded to the component.
			component.setForeground(foreground);
		}
	}

	public Color getBackground() {
		return background;
	}

	public void setBackground(Color background) {
		this.background = background;
		if (component != null) {
			if (background != null) {
				component.setBackground(background);
			}
		}
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
		if (component != null) {
			if (font != null) {
				component.setFont(font);
			}
		}
	}

	public Point getLocation() {
		return location;
	}

	public void setLocation(Point location) {
		this.location = location;
		if (component != null) {
			if (location != null) {
				component.setLocation(location);
			}
		}
	}

	public Dimension getSize() {
		return size;
	}

	public void setSize(Dimension size) {
		this.size = size;
		if (component != null) {
			if (size != null) {
				component.setSize(size);
			}
		}
	}

	/**
	 * The rectangle must not be null, since getLocation is called on it directly; location is
	 * applied before size.
	 */
	public void setBounds(Rectangle rectangle) {
		setLocation(rectangle.getLocation());
		setSize(rectangle.getSize());
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		if (component != null) {
			component.setComponentVisible(visible);
		}
	}

	public boolean isOpaque() {
		return opaque;
	}

	public void setOpaque(boolean opaque) {
		this.opaque = opaque;
		if (component != null) {
			component.setOpaque(opaque);
		}
	}

	public String getOnDrop() {
		return onDrop;
	}

	public void setOnDrop(String onDrop) {
		this.onDrop = onDrop;
		if (component != null) {
			component.setOnDrop(onDrop);
		}
	}

	public String getOnOmit() {
		return onOmit;
	}

	public void setOnOmit(String onOmit) {
		this.onOmit = onOmit;
		if (component != null) {
			component.setOnOmit(onOmit);
		}
	}

	public String getPopupOmitString() {
		return popupOmitString;
	}

	public void setPopupOmitString(String popupOmitString) {
		this.popupOmitString = popupOmitString;
		if (component != null) {
			component.setPopupOmitString(popupOmitString);
		}
	}

	public boolean isRecurseFolders() {
		return recurseFolders;
	}

	public void setRecurseFolders(boolean recurseFolders) {
		this.recurseFolders = recurseFolders;
		if (component != null) {
			component.setRecurseFolders(recurseFolders);
		}
	}

	public String getTitleText() {
		return titleText;
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
		if (component != null) {
			component.setTitleText(titleText);
		}
	}

	public String getAccept() {
		return accept;
	}

	public void setAccept(String accept) {
		this.accept = accept;
		if (component != null) {
			component.setAccept(accept);
		}
	}
}

package net.galsavex.servoy.beans.dnd;

import com.servoy.j2db.IForm;
import com.servoy.j2db.IFormManager;
import com.servoy.j2db.Messages;
import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.scripting.IScriptObject;
import com.servoy.j2db.ui.IComponent;
import com.servoy.j2db.util.ComponentFactoryHelper;
import com.servoy.j2db.util.Debug;
import com.servoy.j2db.util.PersistHelper;
import com.servoy.j2db.util.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

/**
 * Swing panel that lists files and URLs dropped on it or on the current window, and exposes them
 * to scripts through its js_ methods. It also offers removal from the list through a popup item
 * and the keyboard.
 */
public class DnDFileChooser extends JPanel implements IComponent,
	IScriptObject, DropTargetListener, ActionListener
{
	private static final long serialVersionUID = 1L;

	// tooltip keys
	private static final String TOOLTIP_GET_BGCOLOR = "bgcolor";
	private static final String TOOLTIP_GET_FGCOLOR = "fgcolor";
	private static final String TOOLTIP_IS_VISIBLE = "visible";
	private static final String TOOLTIP_SET_BORDER = "border";
	private static final String TOOLTIP_SET_FONT = "font";
	private static final String TOOLTIP_TOOLTIP = "toolTipText";
	private static final String TOOLTIP_FILES = "getFiles";
	private static final String TOOLTIP_RESET = "reset";
	private static final String TOOLTIP_POPUPOMIT = "popupOmitString";
	private static final String TOOLTIP_RECURSE = "recurseFolders";
	private static final String TOOLTIP_URLS = "getURLs";
	private static final String TOOLTIP_VERSION = "getVersion";


	private static final String VERSION = "1.2.4";
	private JMenuItem menuItem;

	protected DefaultListModel model = new DefaultListModel();
	protected JList liste = new JList(model);
	/**
	 * An instance of the IClientPluginAccess
	 */
	protected IClientPluginAccess app;
	private String onDrop;

	/**
	 * @param visible
	 *            if true the list is the drop target, otherwise the current window
	 */
	public void init(boolean visible)
	{
		// Calls the superclass directly so the overridden setVisible does not swap drop targets;
		// init registers the target itself below.
		super.setVisible(visible);
		liste.setDropTarget(null);
		this.setLayout(new BorderLayout());
		this.setPreferredSize(new Dimension(300, 300));
		if (visible)
		{
			new DropTarget(liste, this);
		}
		else if (app != null && app.getCurrentWindow() != null)
		{
			new DropTarget(app.getCurrentWindow(), this);
		}
		addPopupMenu();
		addKListeners();
		this.add(new JScrollPane(liste), BorderLayout.CENTER);
	}

	public void setApp(IClientPluginAccess app)
	{
		this.app = app;
	}

	/**
	 * Returns an array of Files (java.io.File) of the files dropped in this list
	 * 
	 * @return an array of File
	 */
	public File[] js_getFiles()
	{
		List array = null;
		if (model.size() > 0)
		{
			array = new ArrayList();
			for (int i = 0; i < model.size(); i++)
			{
				if (model.get(i) instanceof File)
					array.add(model.get(i));
			}
		}
		// Never returns null. The result holds only File entries, in list order, and is empty when
		// there are none.
		return ((array == null || array.size() == 0) ? new File[] {} : (File[]) array.toArray(new File[] {}));

	}

	/**
	 * Returns an array of the URLs dropped in this list
	 * 
	 * @return an array of URL
	 */
	public URL[] js_getURLs()
	{
		List array = null;
		if (model.size() > 0)
		{
			array = new ArrayList();
			for (int i = 0; i < model.size(); i++)
			{
				if (model.get(i) instanceof URL)
					array.add(model.get(i));
			}
		}
		// Never returns null. The result holds only URL entries, in list order.
		return ((array == null || array.size() == 0) ? new URL[] {} : (URL[]) array.toArray(new URL[] {}));
	}

	/**
	 * Clears the list of files already added
	 * 
	 * @return the size of the list (should be 0)
	 */
	public int js_reset()
	{
		model.clear();
		this.repaint();
		// Always 0 after the clear; it is returned so scripts can confirm the reset.
		return model.size();
	}

	/**
	 * Returns the version of the Dnd bean
	 * 
	 * @return String version
	 */
	public String js_getVersion()
	{
		return DnDFileChooser.VERSION;
	}

	/**
	 * Returns the name of the onDrop method, to be called when files are dropped on the list
	 * 
	 * @return the name of the method, case-sensitve, without the brakets, of the form function_name or form_name.function_name
	 */
	public String getOnDrop()
	{
		return onDrop;
	}

	/**
	 * Defines the name of the onDrop method, to be called when files are dropped on the list
	 * 
	 * @param onDrop
	 *            the name of the method, case-sensitve, without the brakets, of the form function_name or form_name.function_name
	 */
	public void setOnDrop(String onDrop)
	{
		this.onDrop = onDrop;
	}

	/**
	 * Returns the name of the getOnOmit method, to be called when files are omitted, i.e. removed from the list
	 * 
	 * @return the name of the method, case-sensitve, without the brakets, of the form function_name or form_name.function_name
	 */
	public String getOnOmit()
	{
		return onOmit;
	}

	/**
	 * Defines the name of the getOnOmit method, to be called when files are omitted, i.e. removed from the list
	 * 
	 * @param onOmit
	 *            the name of the method, case-sensitve, without the brakets, of the form function_name or form_name.function_name
	 */
	public void setOnOmit(String onOmit)
	{
		this.onOmit = onOmit;
	}

	/**
	 * Returns the tooltip
	 * 
	 * @return the tooltip
	 */
	public String getToolTipText()
	{
		return toolTipText;
	}

	/**
	 * @see #getToolTipText()
	 * @return
	 */
	public String js_getToolTipText()
	{
		return getToolTipText();
	}

	/**
	 * Sets the toolTipText for setToolTipText the liste
	 * 
	 * @param toolTipText
	 */
	public void setToolTipText(String toolTipText)
	{
		this.toolTipText = toolTipText;
		if (liste != null)
			liste.setToolTipText(Messages.getStringIfPrefix(toolTipText));
	}

	/**
	 * @see #setToolTipText(String)
	 * @param toolTipText
	 */
	public void js_setToolTipText(String toolTipText)
	{
		setToolTipText(toolTipText);
	}

	/**
	 * Returns the String used as text for the popup item (by default "Omit")
	 * 
	 * @return the popupOmitString
	 */
	public String getPopupOmitString()
	{
		// A null value falls back to "Omit". The text goes through Messages, so an i18n key is
		// shown translated.
		if (popupOmitString == null)
			popupOmitString = "Omit";		
		return Messages.getStringIfPrefix(popupOmitString);
	}

	/**
	 * @see #getPopupOmitString()
	 * @return
	 */
	public String js_getPopupOmitString()
	{
		return getPopupOmitString();
	}

	/**
	 * Sets the String used as text for the popup item (by default "Omit")
	 * 
	 * @param popupOmitString
	 *            the popupOmitString to set
	 */
	public void setPopupOmitString(String popupOmitString)
	{
		this.popupOmitString = popupOmitString;
		// A null string gives the menu the getter's "Omit".
		if (menuItem != null)
			menuItem.setText(getPopupOmitString());
	}

	/**
	 * @see #setPopupOmitString(String)
	 * @param popupOmitString
	 */
	public void js_setPopupOmitString(String popupOmitString)
	{
		setPopupOmitString(popupOmitString);
	}

	/**
	 * Returns the state of recurseFolders indicating if the whole dir should be added or it content only
	 * 
	 * @return the recurseFolders
	 */
	public boolean isRecurseFolders()
	{
		return recurseFolders;
	}

	public boolean js_isRecurseFolders()
	{
		return isRecurseFolders();
	}

	/**
	 * Sets the state of recurseFolders
	 * 
	 * @param recurseFolders
	 *            the recurseFolders to set
	 */
	public void setRecurseFolders(boolean recurseFolders)
	{
		this.recurseFolders = recurseFolders;
	}

	public void js_setRecurseFolders(boolean recurseFolders)
	{
		setRecurseFolders(recurseFolders);
	}

	/**
	 * Sets the foreground of the liste
	 * 
	 * @param color
	 */
	public void setForeground(Color color)
	{
		// The superclass constructor can call this before the field initializers have run, when
		// liste is still null. The same applies to setBackground, setFont and setOpaque.
		if (liste != null)
			liste.setForeground(color);
	}

	/**
	 * Sets colour from string
	 * 
	 * @param str
	 *            <code> r,g,b </code>
	 */
	public void js_setFgcolor(String str)
	{
		setForeground(PersistHelper.createColor(str));
	}

	/**
	 * Returns the foreground as a string in the form <code> rrr,ggg,bbb </code>
	 * 
	 * @return foreground
	 */
	public String js_getFgcolor()
	{
		return (liste.getForeground() == null) ? null : PersistHelper.createColorString(liste.getForeground());
	}

	/**
	 * Sets the background of the liste
	 * 
	 * @param color
	 */
	public void setBackground(Color color)
	{
		if (liste != null)
			liste.setBackground(color);
	}

	/**
	 * Sets colour from string
	 * 
	 * @param str
	 *            <code> r,g,b </code>
	 */
	public void js_setBgcolor(String str)
	{
		setBackground(PersistHelper.createColor(str));
	}

	/**
	 * Returns the background as a string in the form <code> rrr,ggg,bbb </code>
	 * 
	 * @return background
	 */
	public String js_getBgcolor()
	{
		return (liste.getBackground() == null) ? null : PersistHelper.createColorString(liste.getBackground());
	}

	/**
	 * Sets the font of the liste
	 * 
	 * @param font
	 */
	public void setFont(Font font)
	{
		if (liste != null)
			liste.setFont(font);
	}

	/**
	 * Sets font from string
	 * 
	 * @param str
	 *            <code> Tahoma,1,11 </code>
	 */
	public void js_setFont(String str)
	{
		if (str != null)
			setFont(PersistHelper.createFont(str));
	}

	/**
	 * Returns the font as a string in the form <code> fontname,style,size </code> style=(plain=0, bold=1, italic=2, bold+italic=3)
	 * 
	 * @return font
	 */
	public String js_getFont()
	{
		return (liste.getFont() == null) ? null : PersistHelper.createFontString(liste.getFont());
	}

	/**
	 * @see javax.swing.JComponent#setVisible(boolean)
	 */
	public void setVisible(boolean flag)
	{
		super.setVisible(flag);
		if (flag)
		{
			if (app != null && app.getCurrentWindow() != null && app.getCurrentWindow().getDropTarget() != null)
				app.getCurrentWindow().setDropTarget(null);
			if (liste != null && liste.getDropTarget() == null)
				new DropTarget(liste, this);
		}
		else
		{
			if (liste != null && liste.getDropTarget() != null)
				liste.setDropTarget(null);
			if (app != null && app.getCurrentWindow() != null && app.getCurrentWindow().getDropTarget() == null)
				new DropTarget(app.getCurrentWindow(), this);
		}
	}

	/**
	 * the js_method: sets the visible state of the panel
	 * 
	 * @param visible
	 *            true if visible
	 */
	public void js_setVisible(boolean visible)
	{
		setVisible(visible);
	}

	/**
	 * The js_method: check whether the panel is visible
	 * 
	 * @return true if visible
	 */
	public boolean js_isVisible()
	{
		return isVisible();
	}

	/**
	 * @see javax.swing.JComponent#setBorder(javax.swing.border.Border)
	 */
	public void js_setBorder(String border)
	{
		setBorder(ComponentFactoryHelper.createBorder(border));
	}

	public String js_getBorder()
	{
		return (getBorder() == null) ? null : ComponentFactoryHelper.createBorderString(getBorder());
	}

	/**
	 * Returns the titleText
	 * 
	 * @return the titleText
	 */
	public String getTitleText()
	{
		return titleText;
	}

	/**
	 * Sets the titleText
	 * 
	 * @param titleText
	 *            the titleText to set
	 */
	public void setTitleText(String titleText)
	{
		this.titleText = titleText;
	}

	/**
	 * @return the accept
	 */
	public String getAccept()
	{
		return accept;
	}

	/**
	 * @param accept
	 *            string containing acceptable file extensions, comma, semicolumn or space separated EXEMPLE : "jpg,png,gif,jpeg" or "jpg;png;gif;jpeg" or "jpg png gif jpeg"
	 */
	public void setAccept(String accept)
	{
		// The accept list is rebuilt on every call, and a null or blank value leaves it empty,
		// which accepts everything. Each single comma, semicolon or whitespace character is a
		// separator. "jpg, png" therefore yields "jpg", "" and "png". Entries are lowercased to
		// match isAccepted.
		this.accept = accept;
		acceptableList = new ArrayList();
		if (accept != null && accept.trim().length() > 0)
		{
			String[] acceptables = accept.split(",|;|\\s");
			if (acceptables != null && acceptables.length > 0)
			{
				for (int i = 0; i < acceptables.length; i++)
				{
					acceptableList.add(acceptables[i].trim().toLowerCase());
				}
			}
		}
	}

	// object containing acceptable file extensions
	private List acceptableList;

	private String accept;

	private String toolTipText;

	private String titleText;

	private String popupOmitString = "Omit";

	private boolean recurseFolders;

	private String onOmit;

	public DnDFileChooser()
	{
	}

	public void dropActionChanged(DropTargetDragEvent dtde)
	{
	}

	public void dragEnter(DropTargetDragEvent dtde)
	{
	}

	public void dragExit(DropTargetEvent dte)
	{
	}

	public void dragOver(DropTargetDragEvent dtde)
	{
	}

	/**
	 * Handles the first flavor, in the order the transferable lists them, that yields usable data.
	 * Each handled branch completes the drop, repaints, fires onDrop and returns, so later flavors
	 * are never read. A file list that comes back null or empty, or URL data that is not a URL, falls
	 * through to the next flavor.
	 */
	public void drop(DropTargetDropEvent dtde)
	{
		// Set once any branch accepts, so a later flavor never calls acceptDrop a second time. It
		// also decides whether the failure and exception paths may still call rejectDrop.
		boolean alreadyAccepted = false;
		try
		{
			Transferable tr = dtde.getTransferable();
			DataFlavor[] flavors = tr.getTransferDataFlavors();
			// Under X11 another program lists its file list last, after the text/uri-list streams, so it is tried first.
			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
				flavors = Stream.concat(Stream.of(DataFlavor.javaFileListFlavor), Arrays.stream(flavors)).toArray(DataFlavor[]::new);
			for (int i = 0; i < flavors.length; i++)
			{
				Debug.log("Possible flavor: " + flavors[i].getMimeType());
				if (flavors[i].isFlavorJavaFileListType())
				{
					// Accept copy or move drops
					if (!alreadyAccepted)
						dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
					alreadyAccepted = true;

					// Get the List of files
					List list = (List) (tr.getTransferData(flavors[i]));
					if (list != null && !list.isEmpty())
					{
						for (int j = 0; j < list.size(); j++)
						{
							File f = (File) list.get(j);
							Debug.error(f);
							// Entries already in the model are skipped, matched by File.equals.
							// With recurseFolders set, a folder contributes its files. Otherwise
							// the folder itself is added, provided its name passes the same
							// extension filter as a file.
							if (!model.contains(f))
							{
								if (isRecurseFolders() && f.isDirectory())
									addFolder(f);
								else if (isAccepted(f))
									addElement(f);
							}
						}
						dtde.dropComplete(true);
						this.repaint();
						fireOnDrop();
						return;
					}
				}

				else if (flavors[i].isFlavorSerializedObjectType())
				{
					// Accept copy or move drops
					if (!alreadyAccepted)
						dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
					alreadyAccepted = true;

					// One file path per line
					Object o = tr.getTransferData(flavors[i]);
					// The serialized object's toString is split into one path per line. Paths that
					// do not exist are ignored.
					String[] s = o.toString().split("\\n");
					for (int j = 0; j < s.length; j++)
					{
						File fl = new File(s[j]);
						if (fl != null && fl.exists() && !model.contains(fl))
						{
							if (isRecurseFolders() && fl.isDirectory())
								addFolder(fl);
							else if (isAccepted(fl))
								addElement(fl);
						}
					}
					dtde.dropComplete(true);
					this.repaint();
					fireOnDrop();
					return;

				}
				else if (flavors[i].isRepresentationClassInputStream())
				{
					// Accept copy or move drops
					if (!alreadyAccepted)
						dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
					alreadyAccepted = true;

					// One file path or URI (text/uri-list) per line
					InputStream is = (InputStream) tr.getTransferData(flavors[i]);
					// The bytes are decoded with the flavor's charset, else the platform default charset.
					String charset = flavors[i].getParameter("charset");
					BufferedReader reader = new BufferedReader(charset == null ? new InputStreamReader(is) : new InputStreamReader(is, charset));
					String line = null;
					while ((line = reader.readLine()) != null)
					{
						// A file URI is a file; another URI (a link) is stored as a URL, as in the URL branch below.
						URI uri = line.startsWith("file:") || line.contains("://") ? new URI(line) : null;
						if (uri != null && !"file".equals(uri.getScheme()))
						{
							addElement(uri.toURL());
							continue;
						}
						File fl = uri == null ? new File(line) : new File(uri);
						if (fl != null && fl.exists() && !model.contains(fl))
							if (isRecurseFolders() && fl.isDirectory())
								addFolder(fl);
							else if (isAccepted(fl))
								addElement(fl);
					}
					is.close();
					dtde.dropComplete(true);
					this.repaint();
					fireOnDrop();
					return;
				}
				else if (flavors[i].getRepresentationClass().equals(java.net.URL.class))
				{
					// Accept copy or move drops
					if (!alreadyAccepted)
						dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
					alreadyAccepted = true;

					Object data = tr.getTransferData(flavors[i]);
					if (data instanceof java.net.URL)
					{
						URL url = (java.net.URL) data;
						if ("file".equalsIgnoreCase(url.getProtocol()))
						{
							if (Utils.isAppleMacOS())
							{
								// On Mac OS a file URL is skipped and the loop moves on to the
								// next flavor, without completing the drop here.
								continue;
								// the drop will be treated properly in the java.util.List context
							}
							else
							{
								// url.getFile() is still percent-encoded, so it is decoded before
								// building the File. For example, "/tmp/my%20file.txt" becomes
								// "/tmp/my file.txt".
								File fl = new File(URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8"));
								if (fl != null && fl.exists() && !model.contains(fl))
								{
									if (isRecurseFolders() && fl.isDirectory())
										addFolder(fl);
									else if (isAccepted(fl))
										addElement(fl);
								}
							}
						}
						else
						{
							// URLs with any other protocol are stored as URL objects and bypass
							// the extension filter. js_getURLs returns them, js_getFiles does not.
							addElement(url);
						}
						dtde.dropComplete(true);
						this.repaint();
						fireOnDrop();
						return;
					}
				}
			}
			// Reached only when no flavor was handled. The drop is rejected only if nothing
			// accepted it earlier.
			Debug.log("Drop failed: " + dtde);
			if (!alreadyAccepted)
				dtde.rejectDrop();
			else
				dtde.dropComplete(false);
		}
		catch (Exception e)
		{
			Debug.error("Drop error:" + e.getLocalizedMessage());
			if (!alreadyAccepted)
				dtde.rejectDrop();
			else
				dtde.dropComplete(false);
		}
	} // end of drop

	/**
	 * @see javax.swing.JComponent#setOpaque(boolean)
	 */
	public void setOpaque(boolean isOpaque)
	{
		super.setOpaque(isOpaque);
		if (liste != null)
			liste.setOpaque(isOpaque);
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Only the omit menu item is wired to this listener, and its text is compared with the
		// current omit string before removing.
		JMenuItem source = (JMenuItem) (e.getSource());
		if (source.getText().equals(this.getPopupOmitString()))
		{
			removeSelected();
		}
	}

	/**
	 * @see com.servoy.j2db.ui.IComponent#getId
	 */
	public String getId()
	{
		return null;
	}

	/**
	 * @see com.servoy.j2db.ui.IComponent#setComponentEnabled
	 */
	public void setComponentEnabled(boolean b)
	{
		this.setEnabled(b);
	}

	/**
	 * @see com.servoy.j2db.ui.IComponent#setComponentVisible
	 */
	public void setComponentVisible(boolean b)
	{
		this.setVisible(b);
	}

	/**
	 * @see com.servoy.j2db.scripting.IScriptObject#getAllReturnedTypes()
	 */
	public Class[] getAllReturnedTypes()
	{
		return null;
	}

	/**
	 * @see com.servoy.j2db.scripting.IScriptObject#getParameterNames(java.lang.String)
	 */
	public String[] getParameterNames(String methodName)
	{
		// Only border and font declare a parameter name. Every other method returns null.
		if (TOOLTIP_SET_BORDER.equals(methodName))
			return new String[] { "border" };
		if (TOOLTIP_SET_FONT.equals(methodName))
			return new String[] { "font" };
		return null;
	}

	/**
	 * @see com.servoy.j2db.scripting.IScriptObject#getSample(java.lang.String)
	 */
	public String getSample(String methodName)
	{
		// Returns null for any method without a tooltip. Otherwise it returns a script template in
		// which %%elementName%% stands for the element's name.
		StringBuffer buff = new StringBuffer();
		String tooltip = getToolTipFor(methodName);
		if (tooltip != null)
		{
			buff.append("//");
			buff.append(tooltip);
			buff.append("\n");
			if (TOOLTIP_GET_BGCOLOR.equals(methodName))
			{
				buff.append("\tvar currentbg = %%elementName%%.bgcolor;\n");
				buff.append("\t%%elementName%%.bgcolor = currentbg;\n");
			}
			else if (TOOLTIP_GET_FGCOLOR.equals(methodName))
			{
				buff.append("\tvar currentfg = %%elementName%%.fgcolor;\n");
				buff.append("\t%%elementName%%.fgcolor = currentfg;\n");
			}
			else if (TOOLTIP_IS_VISIBLE.equals(methodName))
			{
				buff.append("\tvar currentState = %%elementName%%.visible;\n");
				buff.append("\t%%elementName%%.visible = !currentState;\n");
			}
			else if (TOOLTIP_SET_BORDER.equals(methodName))
			{
				buff.append("\t%%elementName%%.setBorder('LineBorder,1,#ccffcc');\n");
			}
			else if (TOOLTIP_TOOLTIP.equals(methodName))
			{
				buff.append("\tvar txt = %%elementName%%.toolTipText;\n");
				buff.append("\t%%elementName%%.toolTipText = txt;\n");
			}
			else if (TOOLTIP_SET_FONT.equals(methodName))
			{
				buff.append("\t%%elementName%%.setFont('Tahoma,1,11');\n");
			}
			else if (TOOLTIP_FILES.equals(methodName))
			{
				buff.append("\t\n\t//the content of the array will also depend on the value of the recurseFolders flag\n"
					+ "\t//if true, will contain the files contained in each folder dropped\n"
					+ "\t//if false, will contain the folders dropped themselves\n"
					+ "\t\n"
					+ "\tvar array = %%elementName%%.getFiles();\n"
					+ "\tfor (var i = 0; i < array.length; i++)\n" + "\t{\n" + "\t\tapplication.output(array[i].getCanonicalPath());\n" + "\t}");
			}
			else if (TOOLTIP_RESET.equals(methodName))
			{
				buff.append("\tvar size = %%elementName%%.reset();\n");
			}
			else if (TOOLTIP_POPUPOMIT.equals(methodName))
			{
				buff.append("\t%%elementName%%.popupOmitString = 'Clear';\n");
			}
			else if (TOOLTIP_RECURSE.equals(methodName))
			{
				buff.append("\t%%elementName%%.recurseFolders = true;\n");
			}
			else if (TOOLTIP_URLS.equals(methodName))
			{
				buff.append("\t\n"
					+ "\tvar array = %%elementName%%.getURLs();\n"
					+ "\tfor (var i = 0; i < array.length; i++)\n" + "\t{\n" + "\t\tapplication.output(array[i]);\n" + "\t}");
			}
			else if (TOOLTIP_VERSION.equals(methodName))
			{
				buff.append("\tapplication.output(%%elementName%%.getVersion());\n");
			}
			buff.append("\n\t");
			return buff.toString();
		}
		return null;
	}

	/**
	 * Border and font get a format hint in the sample, while getToolTip keeps the short label.
	 */
	private String getToolTipFor(String methodName)
	{
		if (TOOLTIP_SET_BORDER.equals(methodName))
			return "The border attributes must be the same as borderType string from Element Properties";
		if (TOOLTIP_SET_FONT.equals(methodName))
			return "The font 'fontname,style,size',  style = (plain=0, bold=1, italic=2, bold-italic=3)";
		return getToolTip(methodName);
	}

	/**
	 * @see com.servoy.j2db.scripting.IScriptObject#getToolTip(java.lang.String)
	 */
	public String getToolTip(String methodName)
	{
		if (TOOLTIP_GET_BGCOLOR.equals(methodName))
			return "Set / Get the background color";
		if (TOOLTIP_GET_FGCOLOR.equals(methodName))
			return "Set / Get the foreground color";
		if (TOOLTIP_IS_VISIBLE.equals(methodName))
			return "Set / Get the visiblity - if false the whole form background will become a drop target!";
		if (TOOLTIP_SET_BORDER.equals(methodName))
			return "Set / Get the border";
		if (TOOLTIP_TOOLTIP.equals(methodName))
			return "Set / Get the toolTipText (when hovering over with mouse)";
		if (TOOLTIP_SET_FONT.equals(methodName))
			return "Set / Get the font";
		if (TOOLTIP_FILES.equals(methodName))
			return "Returns an Array of java.io.File for each file that has been dropped";
		if (TOOLTIP_RESET.equals(methodName))
			return "Clears the list of files already dropped, returns the size of the list for confirmation (should be 0)";
		if (TOOLTIP_POPUPOMIT.equals(methodName))
			return "Set / Get the text of the \"omit\" popup viewed on right click in the list";
		if (TOOLTIP_RECURSE.equals(methodName))
			return "Set / Get the recurseFolders behavior - if true, will search recursively inside each folder dropped to retrieve all contained files";
		if (TOOLTIP_URLS.equals(methodName))
			return "Returns an Array of java.net.URL for each URL that has been dropped";
		if (TOOLTIP_VERSION.equals(methodName))
			return "Returns the version of the bean";
		return null;
	}

	/**
	 * @see com.servoy.j2db.scripting.IScriptObject#isDeprecated(java.lang.String)
	 */
	public boolean isDeprecated(String methodName)
	{
		return false;
	}

	/**
	 * Adds an object to the list. Checks if it exists first.
	 * 
	 * @param o
	 *            the new object added (File or URL)
	 */
	protected void addElement(Object o)
	{
		// Duplicates are rejected by equals, so dropping the same file or URL twice keeps a single
		// entry.
		if (!model.contains(o))
			model.addElement(o);
	}

	/*
	 * Finds all files contained in a dropped folder and in all its subfolders
	 * 
	 * @param File f - the dir in wich to search
	 */
	private void addFolder(File f)
	{
		// Walks the tree depth-first and adds only files, never the directories themselves. A
		// folder that cannot be listed contributes nothing.
		if (f.isDirectory())
		{
			File[] files = f.listFiles(); // null if the folder cannot be read
			if (files != null && files.length > 0)
			{
				for (int i = 0; i < files.length; i++)
				{
					if (files[i].isDirectory())
						addFolder(files[i]); // recurse
					else
						// add files
						if (!model.contains(files[i]) && isAccepted(files[i]))
						addElement(files[i]);
				}
			}
		}
	}

	/*
	 * Remove from the list of stored and displayed files all selected items
	 */
	private void removeSelected()
	{
		// Indices are removed from highest to lowest so the ones still pending keep pointing at
		// the right rows. For a selection of [1,3], row 3 goes first, then row 1. The selected
		// values are captured first so onOmit receives what was removed. With nothing selected the
		// array is empty and onOmit still fires.
		int[] selected = liste.getSelectedIndices();
		if (selected != null)
		{
			Object[] files = liste.getSelectedValues();
			for (int i = selected.length - 1; i >= 0; i--)
			{
				model.remove(selected[i]);
			}
			fireOnOmit(files);
		}
		this.repaint();
	}

	/*
	 * Adds keyboard listeners for DEL and MINUS keys, to be able to remove displayed items
	 */
	private void addKListeners()
	{
		liste.addKeyListener(new KeyAdapter()
		{
			public void keyTyped(KeyEvent e)
			{
				// Minus is checked in keyTyped because that event carries the character. Delete,
				// backspace and clear are checked in keyReleased, which carries the key code.
				if (e.getKeyChar() == KeyEvent.VK_MINUS)
				{
					removeSelected();
				}
			}

			public void keyReleased(KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE || e.getKeyCode() == KeyEvent.VK_CLEAR
					|| e.getKeyCode() == KeyEvent.VK_DELETE)
				{
					removeSelected();
				}
			}
		});
	}

	/*
	 * Adds a popupMenu that offers the option to delete/omit a selected element
	 */
	private void addPopupMenu()
	{
		JPopupMenu popup = new JPopupMenu();

		// Create and add a menu item
		menuItem = new JMenuItem(getPopupOmitString());
		menuItem.addActionListener(this);
		popup.add(menuItem);
		liste.addMouseListener(new PopupListener(popup));
	}

	/*
	 * Listeners for the popup menu
	 */
	class PopupListener extends MouseAdapter
	{
		JPopupMenu popup;

		PopupListener(JPopupMenu popupMenu)
		{
			this.popup = popupMenu;
		}

		/**
		 * The popup trigger is tested on both press and release because platforms differ in which
		 * of the two events reports it.
		 */
		public void mousePressed(MouseEvent e)
		{
			super.mousePressed(e);

			maybeShowPopup(e);
		}

		public void mouseReleased(MouseEvent e)
		{
			super.mouseReleased(e);
			maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e)
		{
			if (e.isPopupTrigger())
			{
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	/*
	 * Calls the drop method specified in ondrop if it exists
	 */
	protected void fireOnDrop()
	{
		// The callback receives two arguments, the dropped files and then the dropped URLs, each
		// as a possibly empty array. The name is read as globals.function_name, function_name or
		// form_name.function_name.
		if (this.getOnDrop() != null)
		{
			this.runFunctionByName(getOnDrop(), new Object[] { js_getFiles(), js_getURLs() });
			if (this.app != null && this.app.getCurrentWindow() != null)
			{
				this.app.getCurrentWindow().repaint();
			}
		}
	}

	/*
	 * Calls the omit method specified in omit if it exists
	 */
	protected void fireOnOmit(Object[] deleted)
	{
		if (this.getOnOmit() != null)
		{
			// Arguments are the removed items, then the remaining files, then the remaining URLs.
			this.runFunctionByName(getOnOmit(), new Object[] { deleted, js_getFiles(), js_getURLs() });
			if (this.app != null && this.app.getCurrentWindow() != null)
			{
				this.app.getCurrentWindow().repaint();
			}
		}
	}

	/*
	 * Check if the method is in a global or in a form, then get the method
	 */
	public void runFunctionByName(String functionName, Object[] params)
	{
		if (functionName != null)
		{
			String fName = functionName.trim();
			if (fName.length() > 0)
			{
				// The "globals." prefix is matched case-insensitively, and runGlobalFunctionByName
				// strips it by length. So "GLOBALS.doIt" runs "doIt".
				boolean global = fName.toLowerCase().startsWith("globals.");
				if (global)
					runGlobalFunctionByName(fName, params);
				else
					runFormFunctionByName(fName, params);
			}
		}
	}

	private void runGlobalFunctionByName(String fName, Object[] params)
	{
		try
		{
			fName = fName.substring("globals.".length());
			app.executeMethod(null, fName, params, true);
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
	}

	protected void runFormFunctionByName(String fName, Object[] params)
	{
		// "orders.onFileDrop" splits into form "orders" and method "onFileDrop". Only the first
		// two dot-separated parts are used. A name without a dot targets the current form, and if
		// there is no current form nothing runs. Requires app to be set.
		String[] parts = fName.split("\\.");
		String formName = null;
		String methodName = null;
		if (parts.length > 1)
		{
			formName = parts[0];
			methodName = parts[1];
		}
		else
		{
			methodName = fName;
		}

		if (formName == null)
		{
			IFormManager manager = app.getFormManager();
			if (manager != null)
			{
				IForm form = manager.getCurrentForm();
				if (form != null)
					formName = form.getName();
			}
		}
		if (formName != null)
		{
			try
			{
				app.executeMethod(formName, methodName, params, true);
			}
			catch (Exception ex)
			{
				Debug.error(ex);
			}
		}
	}

	/**
	 * An empty or never-set accept list accepts every file. The extension is the text after the
	 * last dot, lowercased. "Photo.JPG" gives "jpg", and ".bashrc" gives "bashrc". A name without
	 * a dot is compared whole, so "README" passes only if "readme" is listed.
	 */
	private boolean isAccepted(File f)
	{
		if (acceptableList != null && acceptableList.size() > 0)
		{
			String name = f.getName();
			String[] parts = name.split("\\.");
			if (parts != null && parts.length > 0)
			{
				String extension = parts[parts.length - 1].toLowerCase();
				return (acceptableList.contains(extension));
			}
		}
		return true;
	}

	/**
	 * Standalone test frame without a client, so app stays null and the list itself is the drop
	 * target.
	 */
	public static void main(String[] args)
	{
		JFrame myFrame = new JFrame("Dnd Test");
		myFrame.getContentPane().setLayout(new BorderLayout());
		myFrame.setSize(300, 320);
		final DnDFileChooser chooser = new DnDFileChooser();
		// True makes the list the drop target, which is required here because there is no window
		// from app.
		chooser.init(true);
		myFrame.getContentPane().add(chooser, BorderLayout.CENTER);
		JButton button = new JButton("test");
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				File[] files = chooser.js_getFiles();
				if (files == null || files.length <= 0)
					return;
				for (int i = 0; i < files.length; i++)
				{
					System.out.println(files[i].getAbsolutePath());
				}
			}
		});
		myFrame.getContentPane().add(button, BorderLayout.SOUTH);
		myFrame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				System.exit(0);
			}
		});
		myFrame.pack();
		myFrame.setVisible(true);
	}
}

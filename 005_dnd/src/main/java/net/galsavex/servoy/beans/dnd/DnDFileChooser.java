/*
 * A Swing panel that collects files and URLs dropped onto a list and hands them to client scripts.
 * drop() checks the offered data flavors in order, turns each into File or URL entries, filters
 * them through the extension list built by setAccept and optionally expands folders, then calls
 * the script function named by onDrop. Entries leave through the popup menu or the delete keys,
 * which call the onOmit function. setVisible moves the drop target between the list and the host's
 * current window. init must run before use to build the layout and popup, and setApp must come
 * before it for the hidden case to register a window drop target.
 */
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
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

/**
 * The list, its model and the filter list use raw collection types throughout, so unchecked
 * warnings are suppressed for the whole class.
 */
@SuppressWarnings("unchecked")
public class DnDFileChooser extends JPanel implements IComponent, IScriptObject, DropTargetListener, ActionListener{

	private static final long serialVersionUID = 1L;
	
	/**
	 * These keys are the scripting property and method names that getSample, getToolTip,
	 * getToolTipFor and getParameterNames match against.
	 */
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
	private static final String TOOLTIP_VERSION= "getVersion";
	
	private static final String VERSION = "1.2.2";
	
	/**
	 * Stays null until addPopupMenu runs from init, which is why setPopupOmitString checks it
	 * before relabelling.
	 */
	private JMenuItem menuItem;
	/**
	 * Holds both File and URL entries in drop order; addElement keeps it free of duplicates by
	 * equals.
	 */
	private DefaultListModel model = new DefaultListModel();
	private JList liste = new JList(model);
	private IClientPluginAccess app;
	private String onDrop;
	private String onOmit;
	private String toolTipText;
	private String titleText;
	private String popupOmitString = "Omit";
	private boolean recurseFolders;
	private String accept;
	/**
	 * Null until setAccept runs; null or empty means every file passes isAccepted.
	 */
	private List acceptableList;
	
	/**
	 * Builds the layout, key and popup handlers and the drop target; a visible panel takes drops
	 * on the list, a hidden one takes them on the host's current window.
	 */
	public void init(boolean visible)
	{
		super.setVisible(visible);
		// Clears any drop target already on the list so that a hidden panel leaves the list with
		// none.
		liste.setDropTarget(null);

		this.setLayout(new BorderLayout());
		this.setPreferredSize(new Dimension(300, 300));

		if (visible) {
			new DropTarget(liste, this);
		} else {
			// With no app set yet, as in main, a hidden panel gets no drop target at all.
			if (app != null && app.getCurrentWindow() != null)
				new DropTarget(app.getCurrentWindow(), this);
		}
		addPopupMenu();
		addKListeners();
		this.add(new JScrollPane(liste), BorderLayout.CENTER);
	}

	public void setApp(IClientPluginAccess app) {
		this.app = app;
	}

	/**
	 * Keeps only File entries, in list order, and never returns null: a model of [a.txt, some URL,
	 * b.txt] gives [a.txt, b.txt], and an empty model gives an empty array.
	 */
	public File[] js_getFiles() {

		List array = null;
		if (model.size() > 0) {
			array = new ArrayList();
			for (int i = 0; i < model.size(); i++) {
				if (model.get(i) instanceof File)
					array.add(model.get(i));
			}
		}

		return (array == null || array.size() == 0) ? new File[0] : (File[]) array.toArray(new File[0]);

	}
	
	/**
	 * Same filtering as js_getFiles but for URL entries, again returning an empty array rather
	 * than null.
	 */
	public URL[] js_getURLs() {

		List array = null;
		if (model.size() > 0) {
			array = new ArrayList();
			for (int i = 0; i < model.size(); i++) {
				if (model.get(i) instanceof URL)
					array.add(model.get(i));
			}
		}

		return (array == null || array.size() == 0) ? new URL[0] : (URL[]) array.toArray(new URL[0]);

	}

	/**
	 * Returns the size after clearing, so the result is always 0.
	 */
	public int js_reset() {
		model.clear();
		this.repaint();
		return model.size();
	}
	
	public String js_getVersion(){
		return VERSION;
	}

	public String getOnDrop() {
		return onDrop;
	}

	public void setOnDrop(String onDrop) {
		this.onDrop = onDrop;
	}

	public String getOnOmit() {
		return onOmit;
	}

	public void setOnOmit(String onOmit) {
		this.onOmit = onOmit;
	}

	@Override
	public String getToolTipText() 
	{
		return toolTipText;
	}
	
	public String js_getToolTipText(){
		return getToolTipText();
	}

	@Override
	public void setToolTipText(String toolTipText) 
	{
		this.toolTipText = toolTipText;
		// liste is null if this runs from the superclass constructor, before field initializers;
		// the field keeps the raw text while the list shows the Messages.getStringIfPrefix result.
		if (liste != null)
			liste.setToolTipText(Messages.getStringIfPrefix(toolTipText));
	}
	
	public void js_setToolTipText(String toolTipText){
		setToolTipText(toolTipText);
	}

	/**
	 * @return the popupOmitString
	 */
	public String getPopupOmitString() 
	{
		// A null value falls back to "Omit", so the popup label and actionPerformed's comparison
		// always have text.
		if (popupOmitString == null)
			popupOmitString = "Omit";
		
		return Messages.getStringIfPrefix(popupOmitString);
	}
	
	public String js_getPopupOmitString(){
		return getPopupOmitString();
	}

	/**
	 * @param popupOmitString
	 *            the popupOmitString to set
	 */
	public void setPopupOmitString(String popupOmitString) 
	{
		this.popupOmitString = popupOmitString;
		// A null argument gives the menu label the getter's "Omit".
		if (menuItem != null)
			menuItem.setText(getPopupOmitString());
		
	}
	
	public void js_setPopupOmitString(String popupOmitString){
		setPopupOmitString(popupOmitString);
	}

	/**
	 * @return the recurseFolders
	 */
	public boolean isRecurseFolders() 
	{
		return recurseFolders;
	}
	
	public boolean js_isRecurseFolders(){
		return isRecurseFolders();
	}

	/**
	 * @param recurseFolders
	 *            the recurseFolders to set
	 */
	public void setRecurseFolders(boolean recurseFolders) 
	{
		this.recurseFolders = recurseFolders;
	}
	
	public void js_setRecurseFolders(boolean recurseFolders){
		setRecurseFolders(recurseFolders);
	}

	/**
	 * Colours and font apply only to the inner list, not the panel; the js getters read them back
	 * from the list, and the null check covers calls made during the superclass constructor.
	 */
	public void setForeground(Color foreground)
	{
		if (liste != null)
			liste.setForeground(foreground);
	}

	/**
	 * Sets the foreground color from its string form
	 */
	public void js_setFgcolor(String str)
	{
		// PersistHelper.createColor turns the script string into a Color, and js_getFgcolor turns
		// the list colour back into a string.
		setForeground(PersistHelper.createColor(str));
	}

	/**
	 * Gets the foreground color as a string
	 */
	public String js_getFgcolor()
	{
		return liste.getForeground() == null ? null : PersistHelper.createColorString(liste.getForeground());
	}

	public void setBackground(Color background)
	{
		if (liste != null)
			liste.setBackground(background);
	}

	/**
	 * Sets the background color from its string form
	 */
	public void js_setBgcolor(String str)
	{
		setBackground(PersistHelper.createColor(str));
	}

	/**
	 * Gets the background color as a string
	 */
	public String js_getBgcolor()
	{
		return liste.getBackground() == null ? null : PersistHelper.createColorString(liste.getBackground());
	}

	public void setFont(Font font)
	{
		if (liste != null)
			liste.setFont(font);
	}

	public void js_setFont(String str)
	{
		// A null string is ignored, so the current font stays.
		if (str != null) setFont(PersistHelper.createFont(str));
	}

	public String js_getFont()
	{
		return liste.getFont() == null ? null : PersistHelper.createFontString(liste.getFont());
	}

	/**
	 * Method setVisible.
	 * 
	 * @param b
	 */
	public void setVisible(boolean b)
	{
		// Showing the panel removes the window's drop target and gives the list one; hiding does
		// the reverse, so only one of the two receives drops at a time.
		super.setVisible(b);

		if (b) {
			// The window's drop target is removed whenever one exists, whoever installed it.
			if (app != null && app.getCurrentWindow() != null && app.getCurrentWindow().getDropTarget() != null)
				app.getCurrentWindow().setDropTarget(null);
			if (liste != null && liste.getDropTarget() == null)
				new DropTarget(liste, this);
		} else {
			if (liste != null && liste.getDropTarget() != null)
				liste.setDropTarget(null);
			if (app != null && app.getCurrentWindow() != null && app.getCurrentWindow().getDropTarget() == null)
				new DropTarget(app.getCurrentWindow(), this);
		}

	}

	/**
	 * Method setVisible.
	 * 
	 * @param b
	 */
	public void js_setVisible(boolean b)
	{
		setVisible(b);
	}

	/**
	 * Method isVisible.
	 * 
	 * @return boolean
	 */
	public boolean js_isVisible()
	{
		return isVisible();
	}

	/**
	 * @param border
	 */
	public void js_setBorder(String border)
	{
		// The string uses the same border format as element properties; ComponentFactoryHelper
		// converts it in both directions.
		setBorder(ComponentFactoryHelper.createBorder(border));
	}

	/**
	 * Returns a string describing the current border.
	 */
	public String js_getBorder()
	{
		return getBorder() == null ? null : ComponentFactoryHelper.createBorderString(getBorder());
	}

	public String getTitleText() {
		return titleText;
	}

	public void setTitleText(String titleText) {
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
	 * @param accept the accept to set
	 */
	public void setAccept(String accept) 
	{
		// Each call replaces acceptableList with a new list, so earlier filters are discarded even
		// when the new value is blank.
		this.accept = accept;
		acceptableList = new ArrayList();
		if (accept == null || accept.trim().length() <= 0)
			return;
		
		// Splits on a comma, a semicolon or a single whitespace character, then trims and
		// lowercases each entry: "PDF;doc" becomes ["pdf", "doc"].
		String [] acceptables = accept.split(",|;|\\s");
		if (acceptables == null || acceptables.length <= 0)
			return;
		
		for ( int i = 0; i < acceptables.length; i++)
			acceptableList.add(acceptables[i].trim().toLowerCase());
	}

	/**
	 * The drag callbacks do nothing; any drag is allowed over the target and only drop() decides
	 * what to keep.
	 */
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
	 * Tries each flavor in the order the transferable offers them; the first matching branch
	 * accepts, adds entries, completes the drop, repaints, fires onDrop and returns.
	 */
	public void drop(DropTargetDropEvent dtde)
	{
		try {
			Transferable tr = dtde.getTransferable();
			DataFlavor[] flavors = tr.getTransferDataFlavors();
			for (int i = 0; i < flavors.length; i++) {

				Debug.log("Possible flavor: " + flavors[i].getMimeType());
				// A file list gives File objects directly; with recurseFolders a folder is
				// expanded, otherwise the folder itself is added if its name passes isAccepted.
				if (flavors[i].isFlavorJavaFileListType()) {
					dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
					List list = (List) tr.getTransferData(flavors[i]);
					for (int j = 0; j < list.size(); j++) {
						File f = (File) list.get(j);
						if (!model.contains(f)) {
							if (isRecurseFolders() && f.isDirectory()) {
								addFolder(f);
							} else if (isAccepted(f)) {
									addElement(f);
							}
					
						}
					}
					dtde.dropComplete(true);
					this.repaint();
					fireOnDrop();
					return;
				} else if (flavors[i].isFlavorSerializedObjectType()) {
					dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
					Object o = tr.getTransferData(flavors[i]);
					String[] s = o.toString().split("\\n");
					for (int j = 0; j < s.length; j++) {

						File fl = new File(s[j]);
						if (fl != null && fl.exists() && !model.contains(fl)) {
							if (isRecurseFolders() && fl.isDirectory()) {
								addFolder(fl);
							} else if (isAccepted(fl)) {
									addElement(fl);
							}
						}
					}
					dtde.dropComplete(true);
					this.repaint();
					fireOnDrop();
					return;
				} else if (flavors[i].isRepresentationClassInputStream()) {
					dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
					InputStream is = (InputStream) tr.getTransferData(flavors[i]);
					// The reader has no charset argument, so lines are decoded with the platform
					// default charset, one path per line.
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					String line = null;
					while ((line = reader.readLine()) != null) {
						File fl = new File(line);
						if (fl != null && fl.exists() && !model.contains(fl)) {
							if (isRecurseFolders() && fl.isDirectory()) {
								addFolder(fl);
							} else if (isAccepted(fl)) {
									addElement(fl);
							}
						}
					}
					is.close();
					dtde.dropComplete(true);
					this.repaint();
					fireOnDrop();
					return;
				} else if (flavors[i].getRepresentationClass().equals(URL.class)) {
					dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
					Object data = tr.getTransferData(flavors[i]);
					if (data instanceof URL) {
						addElement(data);
						dtde.dropComplete(true);
						this.repaint();
						fireOnDrop();
						return;
					}

				}

			}
			// Reached only when no flavor branch returned, so the drop is refused.
			Debug.log("Drop failed: " + dtde);
			dtde.rejectDrop();
		} catch (Exception e) {
			Debug.log("Drop error:" + e.getLocalizedMessage());
			dtde.rejectDrop();
		}

	}

	public void actionPerformed(ActionEvent e) {
		// The popup item is the only component this listener is registered on, so the cast holds.
		JMenuItem source = (JMenuItem) (e.getSource());
		// The item's text was set from the same getter in addPopupMenu and setPopupOmitString, so
		// the two strings match.
		if (source.getText().equals(getPopupOmitString()))
			removeSelected();

	}

	/**
	 * Method getId.
	 * 
	 * @return String
	 */
	public String getId()
	{
		return null;
	}

	/**
	 * Method setComponentEnabled.
	 * 
	 * @param b
	 */
	public void setComponentEnabled(boolean b)
	{
		setEnabled(b);
	}

	/**
	 * Method setComponentVisible.
	 * 
	 * @param b
	 */
	public void setComponentVisible(boolean b)
	{
		setVisible(b);
	}

	public Class[] getAllReturnedTypes()
	{
		return null;
	}

	/**
	 * Only the border and font setters declare a parameter name; every other name gets null.
	 */
	public String[] getParameterNames(String methodName)
	{
		if (TOOLTIP_SET_BORDER.equals(methodName))
			return new String[] { "border" };
		if (TOOLTIP_SET_FONT.equals(methodName))
			return new String[] { "font" };

		return null;
	}

	/**
	 * Builds a script sample: a comment line with the tooltip, then example statements using the
	 * %%elementName%% placeholder; names with no tooltip get null.
	 */
	public String getSample(String methodName)
	{
		StringBuffer buff = new StringBuffer();
		String tooltip = getToolTipFor(methodName);

		if (tooltip != null)
		{

			buff.append("//");
			buff.append(tooltip);
			buff.append("\n");
			// Each of the twelve names that has a tooltip has a matching branch, so every sample
			// gets statements after its comment.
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
				buff.append("\t\n\t//the content of the array will also depend on the value of the recurseFolders flag\n");
				buff.append("\t//if true, will contain the files contained in each folder dropped\n");
				buff.append("\t//if false, will contain the folders dropped themselves\n");
				buff.append("\t\n\tvar array = %%elementName%%.getFiles();\n");
				buff.append("\tfor (var i = 0; i < array.length; i++)\n");
				buff.append("\t{\n");
				buff.append("\t\tapplication.output(array[i].getCanonicalPath());\n");
				buff.append("\t}");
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
				buff.append("\t\n\tvar array = %%elementName%%.getURLs();\n");
				buff.append("\tfor (var i = 0; i < array.length; i++)\n");
				buff.append("\t{\n");
				buff.append("\t\tapplication.output(array[i]);\n");
				buff.append("\t}");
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

	private String getToolTipFor(String methodName)
	{
		// Border and font get a longer text describing the string format; other names fall through
		// to getToolTip.
		if (TOOLTIP_SET_BORDER.equals(methodName))
			return "The border attributes must be the same as borderType string from Element Properties";

		else if (TOOLTIP_SET_FONT.equals(methodName))
			return "The font 'fontname,style,size',  style = (plain=0, bold=1, italic=2, bold-italic=3)";

		return getToolTip(methodName);
	}

	public String getToolTip(String methodName)
	{
		if (TOOLTIP_GET_BGCOLOR.equals(methodName))
			return "Set / Get the background color";
		else if (TOOLTIP_GET_FGCOLOR.equals(methodName))
			return "Set / Get the foreground color";
		else if (TOOLTIP_IS_VISIBLE.equals(methodName))
			return "Set / Get the visiblity - if false the whole form background will become a drop target!";
		else if (TOOLTIP_SET_BORDER.equals(methodName))
			return "Set / Get the border";
		else if (TOOLTIP_TOOLTIP.equals(methodName))
			return "Set / Get the toolTipText (when hovering over with mouse)";
		else if (TOOLTIP_SET_FONT.equals(methodName))
			return "Set / Get the font";
		else if (TOOLTIP_FILES.equals(methodName))
			return "Returns an Array of java.io.File for each file that has been dropped";
		else if (TOOLTIP_RESET.equals(methodName))
			return "Clears the list of files already dropped, returns the size of the list for confirmation (should be 0)";
		else if (TOOLTIP_POPUPOMIT.equals(methodName))
			return "Set / Get the text of the \"omit\" popup viewed on right click in the list";
		else if (TOOLTIP_RECURSE.equals(methodName))
			return "Set / Get the recurseFolders behavior - if true, will search recursively inside each folder dropped to retrieve all contained files";
		else if (TOOLTIP_URLS.equals(methodName))
			return "Returns an Array of java.net.URL for each URL that has been dropped";
		else if (TOOLTIP_VERSION.equals(methodName))
			return "Returns the version of the bean";

		return null;
	}

	public boolean isDeprecated(String methodName)
	{
		return false;
	}

	private void addElement(Object o) {
		// Uses equals, so a File already present under the same path or an equal URL is skipped.
		if (!model.contains(o))
			model.addElement(o);
	}
	
	/**
	 * Walks the folder depth-first and adds only files, never folders: for a folder holding a.txt
	 * and sub/b.pdf with accept "pdf", only sub/b.pdf is added.
	 */
	private void addFolder(File f) {
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			// listFiles returns null for a folder that cannot be read, and that folder is then
			// skipped.
			if (files != null && files.length > 0)
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						addFolder(files[i]);
					} else {
						if (!model.contains(files[i]) && isAccepted(files[i])) {
							addElement(files[i]);
						}
					}
				}
		}
	}

	private void removeSelected() {
		// getSelectedIndices gives an empty array, not null, when nothing is selected, so onOmit
		// still fires with an empty array.
		int[] selected = liste.getSelectedIndices();
		if (selected != null) {
			// The removed values are captured before removal so they can be passed to onOmit.
			Object[] files = liste.getSelectedValues();
			// Removes from the highest index down so lower indices stay valid: selection [1, 3]
			// removes 3, then 1.
			for (int i = selected.length - 1; i >= 0; i--)
				model.remove(selected[i]);
			fireOnOmit(files);
			
		}
		this.repaint();
	}

	/**
	 * Typing '-' or releasing Delete, Backspace or Clear removes the selected entries.
	 */
	private void addKListeners() {
		liste.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == '-')
					removeSelected();
			}

			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE
						|| e.getKeyCode() == KeyEvent.VK_CLEAR || e.getKeyCode() == KeyEvent.VK_DELETE)
					removeSelected();
			}
		});
	}

	/**
	 * The menu item is kept in a field so setPopupOmitString can relabel it later.
	 */
	private void addPopupMenu() {

		JPopupMenu popup = new JPopupMenu();

		menuItem = new JMenuItem(getPopupOmitString());
		menuItem.addActionListener(this);
		popup.add(menuItem);
		liste.addMouseListener(new PopupListener(popup));
	}

	/**
	 * The popup trigger fires on press on some platforms and on release on others, so both events
	 * are checked.
	 */
	class PopupListener extends MouseAdapter {
		JPopupMenu popup;

		PopupListener(JPopupMenu popupMenu) {
			popup = popupMenu;
		}

		public void mousePressed(MouseEvent e) {
			super.mousePressed(e);
			maybeShowPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			super.mouseReleased(e);
			maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	/**
	 * Calls the onDrop function with two arguments, the File array and the URL array, then
	 * repaints the host window.
	 */
	private void fireOnDrop() {

		if (getOnDrop() != null) {
			runFunctionByName(getOnDrop(), new Object[] { js_getFiles(), js_getURLs() });
		if (app != null && app.getCurrentWindow() != null)	
			app.getCurrentWindow().repaint();
		}
	}
	
	/**
	 * Calls the onOmit function with the removed entries, then the remaining files and URLs.
	 */
	private void fireOnOmit(Object[] deleted) {

		if (getOnOmit() != null) {
			runFunctionByName(getOnOmit(), new Object[] { deleted, js_getFiles(), js_getURLs() });
		if (app != null && app.getCurrentWindow() != null)
			app.getCurrentWindow().repaint();
		}
	}
	
	public void runFunctionByName(String functionName, Object[] params) {
		if (functionName != null) {
			String fName = functionName.trim();

			if (fName.length() > 0) {
				// A case-insensitive "globals." prefix selects a global method; anything else is a
				// form method, as "form.method" or a bare name run on the current form.
				boolean global = fName.toLowerCase().startsWith("globals.");
				if (global) {
					runGlobalFunctionByName(fName, params);
				} else {
					runFormFunctionByName(fName, params);
				}
			}
		}
	}

	private void runGlobalFunctionByName(String fName, Object[] params) {
		try {
			// Strips the prefix by length, whatever its case: "Globals.onDrop" runs the global
			// "onDrop".
			fName = fName.substring("globals.".length());
			app.executeMethod(null, fName, params, true);
		} catch (Exception ex) {
			Debug.error(ex);
		}
	}

	private void runFormFunctionByName(String fName, Object[] params) {
		// Only the first two dot-separated parts are used: "orders.handle.x" runs method "handle"
		// on form "orders".
		String[] parts = fName.split("\\.");
		String formName = null;
		String methodName = null;
		if (parts.length > 1) {
			formName = parts[0];
			methodName = parts[1];
		}else{
			methodName = fName;
		}
		// A bare name runs on the current form; with no form manager or form, nothing runs and
		// nothing is logged.
		if (formName == null){
			IFormManager manager = app.getFormManager();
			if (manager != null){
				IForm form = manager.getCurrentForm();
				if (form != null)
					formName = form.getName();
			}
		}
		if (formName != null)
			try {
			
				app.executeMethod(formName, methodName, params, true);
			} catch (Exception ex) {
				Debug.error(ex);
			}
	}
	
	/**
	 * The extension is the lowercased text after the last dot: "Report.PDF" gives "pdf", while a
	 * name without a dot, like "README", is compared as "readme".
	 */
	private boolean isAccepted(File f){		
		boolean isAccepted;
		
		if (acceptableList != null && acceptableList.size() > 0) {
			String name = f.getName();
			String[] parts = name.split("\\.");
			if (parts != null && parts.length > 0) {
				String extension = parts[parts.length-1].toLowerCase();
				isAccepted = acceptableList.contains(extension);
			}else{
				isAccepted = true;
			}
		}else{
			isAccepted = true;
		}
				
		return isAccepted;
	}
	
	
	/**
	 * Standalone test frame with no app and no onDrop set, so drops only fill the list; the button
	 * prints the absolute paths of the dropped files.
	 */
	public static void main(String[] args) {
		JFrame myFrame = new JFrame("Dnd Test");
		myFrame.setLayout(new BorderLayout());
		myFrame.setSize(300, 320);
		final DnDFileChooser chooser = new DnDFileChooser();
		chooser.init(true);
		myFrame.add(chooser, BorderLayout.CENTER);
		JButton button = new JButton("test");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File[] files = chooser.js_getFiles();
				if (files != null && files.length > 0) {
					for (int i = 0; i < files.length; i++) {
						System.out.println(files[i].getAbsolutePath());
					}
				}

			}
		});
		myFrame.add(button, BorderLayout.SOUTH);

		myFrame.addWindowListener(new WindowAdapter() {
			// Exit when the window closes
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		myFrame.pack();
		myFrame.setVisible(true);
	}

}

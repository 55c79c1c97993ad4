/*
 * Drives the drag-and-drop beans the way a form uses them. show starts a host with key/value
 * settings, builds the chooser through the bean factory, registers it as element "bean", shows it
 * in a frame and loads RECORD, whose callbacks append one line per call to the script array got.
 * drop pushes a synthetic AWT drop event straight into the chooser, and record reads got back
 * joined with '|'. close releases only the frame and host held in the fields. The mail tests build
 * .msg files with POI and read them back through the mail bean's script API.
 */
package net.galsavex.servoy.beans.dnd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jacob.com.LibraryLoader;
import com.servoy.j2db.plugins.IClientPluginAccess;

import java.awt.Color;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseListener;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import net.galsavex.servoy.beans.dnd.outlook.DnDOutlookBean;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Host;
import stubs.host.HostTest;

/** The beans as a form shows them: made by their factories with the host's client access, under Xvfb. */
class DnDBeansTest
{
	/**
	 * onDrop records 'drop ', the names, a space and the URL count, and the mail subjects when
	 * emails is truthy; an empty mail array is truthy in script, so it still adds a trailing
	 * space, as in "drop a.txt 0 ". names takes name and falls back to subject, so files and mails
	 * share it.
	 */
	private static final String RECORD = "var got = [];\nfunction onDrop(files, urls, emails) { got.push('drop ' + names(files) + ' ' + urls.length + (emails ? ' ' + names(emails) : '')); }\n" +
		"function onOmit(omitted, files) { got.push('omit ' + names(omitted) + ' ' + names(files)); }\n" +
		"function names(a) { var n = []; for (var i = 0; i < a.length; i++) n.push(a[i].name || a[i].subject); return n.join(','); }";

	/**
	 * JUnit makes a fresh folder for each test; dropped files, message bundles and .msg files all
	 * live in it.
	 */
	@TempDir
	Path dir;
	private Host host;
	private JFrame frame;

	/**
	 * Both fields are checked for null because some tests start a host without a frame, and the
	 * bean-info test starts neither.
	 */
	@AfterEach
	void close() throws Exception
	{
		if (frame != null) frame.dispose();
		if (host != null) host.shutdown();
	}

	/**
	 * The host is started first because the factory needs its client access, and the callback
	 * names are set before getBeanInstance so the chooser is built with them. RECORD is run only
	 * after the element is registered, so each test starts with an empty got.
	 */
	private DnDFileChooser show(DnDFileBean bean, String... settings) throws Exception
	{
		host = HostTest.start(settings);
		bean.setOnDrop("onDrop");
		bean.setOnOmit("onOmit");
		DnDFileChooser chooser = (DnDFileChooser)bean.getBeanInstance(IClientPluginAccess.CLIENT, host.getAccess(), null);
		host.addElement("bean", chooser);
		frame = new JFrame("beans");
		frame.add(chooser);
		frame.pack();
		frame.setVisible(true);
		host.run(RECORD, "form.js");
		return chooser;
	}

	/** Drops as AWT hands a drop to the bean's drop handling; returns the script's record of callbacks. */
	private String drop(DnDFileChooser chooser, final Transferable data) throws Exception
	{
		// The context comes from a throwaway panel. The subclass hands over the test's data,
		// accepts nothing, and asserts in dropComplete, so a drop the bean reports as failed fails
		// the test.
		chooser.drop(new DropTargetDropEvent(new DropTarget(new JPanel(), null).getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY,
			DnDConstants.ACTION_COPY)
		{
			@Override
			public Transferable getTransferable()
			{
				return data;
			}

			@Override
			public void acceptDrop(int action)
			{
			}

			@Override
			public void dropComplete(boolean success)
			{
				assertTrue(success);
			}
		});
		return record();
	}

	private String record() throws Exception
	{
		host.run("", "callbacks");
		// String.valueOf turns a null script result into "null" rather than throwing.
		return String.valueOf(host.run("got.join('|')", "got.js"));
	}

	/**
	 * Only the file-list flavor is offered, and getTransferData returns the same list whatever
	 * flavor is asked for.
	 */
	private static Transferable fileList(final File... files)
	{
		return new Transferable()
		{
			public DataFlavor[] getTransferDataFlavors()
			{
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor)
			{
				return flavor.isFlavorJavaFileListType();
			}

			public Object getTransferData(DataFlavor flavor)
			{
				return Arrays.asList(files);
			}
		};
	}

	/** A drag from another program as X11 hands it: text/uri-list as streams and strings first, the file list last. */
	private static Transferable x11(final String uriList, final File... files) throws Exception
	{
		// The flavor order matters: both uri-list flavors come before the file list, so a bean
		// that takes the first flavor it knows reads the URI text.
		final List<DataFlavor> flavors = List.of(new DataFlavor("text/uri-list; class=java.lang.String; charset=Unicode"),
			new DataFlavor("text/uri-list; class=java.io.InputStream; charset=UTF-16"), DataFlavor.javaFileListFlavor);
		return new Transferable()
		{
			public DataFlavor[] getTransferDataFlavors()
			{
				return flavors.toArray(new DataFlavor[0]);
			}

			public boolean isDataFlavorSupported(DataFlavor flavor)
			{
				return flavors.contains(flavor);
			}

			public Object getTransferData(DataFlavor flavor)
			{
				// The stream carries UTF-16 bytes to match its declared charset. With no files
				// given, the file-list flavor yields an empty list, which is the link case.
				if (flavor.isRepresentationClassInputStream()) return new ByteArrayInputStream(uriList.getBytes(StandardCharsets.UTF_16));
				return flavor.isFlavorJavaFileListType() ? Arrays.asList(files) : uriList;
			}
		};
	}

	/**
	 * Creates parent folders and writes the relative name as the content, so "folder/inner.txt"
	 * gives a folder whose parent-of-file is returned by the caller.
	 */
	private File file(String name) throws Exception
	{
		File f = dir.resolve(name).toFile();
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), name);
		return f;
	}

	@Test
	void dropOfTwoFilesAndAFolderIsListedAndGivenToOnDrop() throws Exception
	{
		DnDFileChooser chooser = show(new DnDFileBean());
		File folder = file("folder/inner.txt").getParentFile();
		assertEquals("drop a.txt,b.pdf,folder 0", drop(chooser, fileList(file("a.txt"), file("b.pdf"), folder)));
		// reset's result reads as 0 here, and afterwards the chooser holds no files.
		assertEquals("a.txt,b.pdf,folder|0|0", host.run("names(elements.bean.getFiles()) + '|' + elements.bean.getURLs().length + '|' + elements.bean.reset()", "api.js"));
		assertEquals(0, chooser.js_getFiles().length);
	}

	@Test
	void filesAndALinkDraggedFromAnotherProgramUnderX11AreListed() throws Exception
	{
		DnDFileChooser chooser = show(new DnDFileBean());
		File a = file("a.txt"), docs = file("docs/inner.txt").getParentFile();
		assertEquals("drop a.txt,docs 0", drop(chooser, x11(a.toURI() + "\r\n" + docs.toURI() + "\r\n", a, docs)));
		// a link gives an empty file list: the text/uri-list stream, read as UTF-16, gives the URL
		assertEquals("drop a.txt,docs 0|drop a.txt,docs 1", drop(chooser, x11("http://example.org/report.html\r\n")));
		assertEquals("http://example.org/report.html", host.run("'' + elements.bean.getURLs()[0]", "url.js"));
	}

	@Test
	void acceptFilterKeepsOtherTypesOutOfDroppedFilesAndFolders() throws Exception
	{
		DnDFileBean bean = new DnDFileBean();
		// Extensions are separated by ';'. With recursion on, docs is opened: sub/c.pdf is kept,
		// d.png and b.PNG are left out, and the folder itself is not listed, giving "a.txt,c.pdf".
		bean.setAccept("txt;pdf");
		bean.setRecurseFolders(true);
		DnDFileChooser chooser = show(bean);
		file("docs/sub/c.pdf");
		file("docs/d.png");
		assertEquals("drop a.txt,c.pdf 0", drop(chooser, fileList(file("a.txt"), file("b.PNG"), dir.resolve("docs").toFile())));
	}

	@Test
	void omittingSelectedEntriesWithThePopupItemCallsOnOmit() throws Exception
	{
		File messages = file("messages.properties");
		Files.writeString(messages.toPath(), "dnd.omit=Remove\n");
		DnDFileBean bean = new DnDFileBean();
		// The "i18n:" prefix is resolved through the host's message bundle, so the item reads
		// "Remove".
		bean.setPopupOmitString("i18n:dnd.omit");
		DnDFileChooser chooser = show(bean, "i18n.messages", messages.toString());
		drop(chooser, fileList(file("a.txt"), file("b.txt"), file("c.txt")));
		chooser.liste.setSelectedIndices(new int[] { 0, 2 });
		JMenuItem omit = null;
		// The omit item is the first component of the popup owned by the list's popup listener.
		for (MouseListener l : chooser.liste.getMouseListeners())
			if (l instanceof DnDFileChooser.PopupListener) omit = (JMenuItem)((DnDFileChooser.PopupListener)l).popup.getComponent(0);
		assertEquals("Remove", omit.getText());
		omit.doClick();
		// onOmit gets the omitted a.txt and c.txt first and the files still listed, b.txt, second.
		assertEquals("drop a.txt,b.txt,c.txt 0|omit a.txt,c.txt b.txt", record());
		// a null text gives the default one, on the item too
		host.run("elements.bean.popupOmitString = 'Clear'; elements.bean.popupOmitString = null", "null.js");
		// After the first omit only b.txt is left, at index 0; omitting it leaves an empty list,
		// hence the trailing space.
		chooser.liste.setSelectedIndex(0);
		omit.doClick();
		assertEquals("drop a.txt,b.txt,c.txt 0|omit a.txt,c.txt b.txt|omit b.txt ", record());
	}

	@Test
	void scriptPropertiesReadBackWhatTheyWrite() throws Exception
	{
		DnDFileBean bean = new DnDFileBean();
		bean.setForeground(Color.RED);
		bean.setToolTipText("Drop here");
		DnDFileChooser chooser = show(bean);
		// Colors read back as lowercase "#rrggbb", whether they were set on the bean or from
		// script.
		assertEquals("#ff0000|Drop here|1.2.4", host.run("var b = elements.bean; b.fgcolor + '|' + b.toolTipText + '|' + b.version", "get.js"));
		assertEquals("Drop here", chooser.liste.getToolTipText());
		// Fonts are written as name, style and size, and borders as type, width and color.
		assertEquals("#102030|#0000ff|Dialog,1,15|LineBorder,2,#00ff00|false", host.run("b.bgcolor = '#102030'; b.fgcolor = '#0000ff'; b.font = 'Dialog,1,15';" +
			"b.border = 'LineBorder,2,#00ff00'; b.visible = false; [b.bgcolor, b.fgcolor, b.font, b.border, b.visible].join('|')", "set.js"));
		assertNotNull(frame.getDropTarget(), "a hidden bean makes the window the drop target");
	}

	@Test
	void hidingTheBeanWithoutAWindowShowing() throws Exception
	{
		host = HostTest.start();
		host.addElement("bean", new DnDFileBean().getBeanInstance(IClientPluginAccess.CLIENT, host.getAccess(), null));
		assertEquals(false, host.run("elements.bean.visible = false; elements.bean.visible", "hide.js"));
	}

	@Test
	void beanInfoGivesTheDesignerProperties() throws Exception
	{
		List<String> names = new ArrayList<String>();
		// containsAll lets the bean expose more properties than these.
		for (PropertyDescriptor pd : Introspector.getBeanInfo(DnDOutlookBean.class).getPropertyDescriptors())
			names.add(pd.getName());
		assertTrue(names.containsAll(Arrays.asList("accept", "recurseFolders", "onDrop", "onOmit", "popupOmitString", "emailFormat")), names.toString());
	}

	/** A .msg file as Outlook saves it: MAPI property streams (UTF-16 strings, binary data) in an OLE2 file. */
	static void writeMsg(File file, String subject, String fromName, String fromEmail, String attachment) throws Exception
	{
		writeMsg(file, subject, fromName, fromEmail, attachment, null);
	}

	/**
	 * put skips null values, so a mail made with null subject and sender name has no such streams
	 * at all. Each mail has one recipient and a header stream with a date, plus an X-Priority line
	 * only when priority is given; the attachment folder is added only when its name is given.
	 */
	static void writeMsg(File file, String subject, String fromName, String fromEmail, String attachment, String priority) throws Exception
	{
		POIFSFileSystem fs = new POIFSFileSystem();
		DirectoryEntry root = fs.getRoot();
		put(root, "0037001F", subject);
		put(root, "0042001F", fromName);
		put(root, "0C1F001F", fromEmail);
		put(root, "1000001F", "Hello " + subject);
		put(root, "007D001F", "Date: Mon, 15 Jan 2024 10:30:00 +0000\r\n" + (priority == null ? "" : "X-Priority: " + priority + "\r\n"));
		DirectoryEntry to = root.createDirectory("__recip_version1.0_#00000000");
		put(to, "3001001F", "Bob");
		put(to, "3003001F", "bob@example.org");
		if (attachment != null)
		{
			DirectoryEntry at = root.createDirectory("__attach_version1.0_#00000000");
			// The attachment content is written as raw ASCII bytes, not through put, which would
			// encode it as UTF-16LE text.
			at.createDocument("__substg1.0_37010102", new ByteArrayInputStream("%PDF-1.4".getBytes(StandardCharsets.US_ASCII)));
			put(at, "3704001F", attachment);
		}
		try (OutputStream out = new FileOutputStream(file))
		{
			fs.writeFilesystem(out);
		}
	}

	private static void put(DirectoryEntry dir, String property, String text) throws Exception
	{
		// UTF_16LE writes no byte order mark; a null text writes no stream.
		if (text != null) dir.createDocument("__substg1.0_" + property, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_16LE)));
	}

	@Test
	void readEmailFilesGivesTheMailsOfMsgFiles() throws Exception
	{
		writeMsg(dir.resolve("a.msg").toFile(), "Quarterly report", "Ann Smith", "ann@example.org", "q1 report.pdf");
		writeMsg(dir.resolve("b.msg").toFile(), null, null, "carl@example.org", null);
		show(new DnDOutlookBean());
		// Backslashes are turned into slashes so the path works inside a script string literal.
		// readEmailFiles takes a plain path and a JSFile in one array. b.msg has no subject, so
		// the format '[{0}] from {1}' gives "[] from" followed by its address.
		String script = "var d = '" + dir.toString().replace("\\", "/") + "/'; var m = elements.bean; m.emailFormat = '[{0}] from {1}';" +
			"var e = m.readEmailFiles([d + 'a.msg', plugins.file.convertToJSFile(d + 'b.msg')]); m.addEmails(e);" +
			"[e.length, e[0].subject, e[0].from, e[0].recipients, e[0].text, e[0].attachments[0].getName(), e[1].from, e[1].hasAttachments(), m.getEmails().length, m.getEmails()[1]].join('|')";
		// The sender reads "Name <address>", or the address alone when no name was written, and
		// the space in the attachment name comes back as an underscore.
		assertEquals("2|Quarterly report|Ann Smith <ann@example.org>|Bob <bob@example.org>|Hello Quarterly report|q1_report.pdf|carl@example.org|false|2|[] from carl@example.org",
			host.run(script, "read.js"));
	}

	@Test
	void xPriorityOfMsgFilesGivesTheImportance() throws Exception
	{
		writeMsg(dir.resolve("1.msg").toFile(), "Urgent", "Ann", "ann@example.org", null, "1");
		writeMsg(dir.resolve("3.msg").toFile(), "Plain", "Ann", "ann@example.org", null);
		writeMsg(dir.resolve("5.msg").toFile(), "Later", "Ann", "ann@example.org", null, "5");
		show(new DnDOutlookBean());
		// X-Priority 1 gives HIGH with value 2, no header gives NORMAL 1, and 5 gives LOW 0.
		assertEquals("HIGH 2|NORMAL 1|LOW 0", host.run("var d = '" + dir.toString().replace("\\", "/") + "/'; var e = elements.bean.readEmailFiles([d + '1.msg', d + '3.msg', d + '5.msg']);" +
			"var r = []; for (var i = 0; i < e.length; i++) r.push(e[i].importanceAsString + ' ' + e[i].importance); r.join('|')", "importance.js"));
	}

	@Test
	void dropFromOutlookAddsTheSelectedMailsAndFilesFromAnotherProgramAsFiles() throws Exception
	{
		// user.home and outlook.selection are set for the bean and restored in finally so later
		// tests see the real values.
		String home = System.getProperty("user.home");
		try
		{
			// the bean reads Outlook only where JACOB's DLL is deployed
			System.setProperty("user.home", dir.toString());
			// Only the presence of a file named after JACOB's preferred DLL name under .servoy in
			// the new home is needed.
			file(".servoy/" + LibraryLoader.getPreferredDLLName() + ".dll");
			File selection = dir.resolve("selection").toFile();
			selection.mkdirs();
			// Both mails carry an attachment named invoice.pdf, which the last check uses.
			writeMsg(new File(selection, "1.msg"), "Invoice", "Dora", "dora@example.org", "invoice.pdf");
			writeMsg(new File(selection, "2.msg"), "Lunch", "Eve", "eve@example.org", "invoice.pdf");
			System.setProperty("outlook.selection", selection.toString());
			DnDFileChooser chooser = show(new DnDOutlookBean());
			// files dragged from another program under X11 are files, not a drag from Outlook
			File a = file("a.txt");
			assertEquals("drop a.txt 0 ", drop(chooser, x11(a.toURI() + "\r\n", a)));
			// A plain text drop makes the bean read the two mails from the selection folder, and
			// a.txt from the earlier drop is still listed.
			assertEquals("drop a.txt 0 |drop a.txt 0 Invoice,Lunch", drop(chooser, new StringSelection("Invoice")));
			// attachments of the same name are kept apart
			assertEquals("Dora|Eve|invoice.pdf|false", host.run("var e = elements.bean.getEmails(); [e[0].from, e[1].from, e[0].attachments[0].getName(), " +
				"e[0].attachments[0].equals(e[1].attachments[0])].join('|')", "mails.js"));
		}
		finally
		{
			System.setProperty("user.home", home);
			System.clearProperty("outlook.selection");
		}
	}
}

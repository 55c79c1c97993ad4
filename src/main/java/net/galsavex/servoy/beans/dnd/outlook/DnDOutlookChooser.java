/*
 * Extends the file drop list so that mails dragged from Outlook, or read from saved .msg files,
 * become Email entries in the same model as files and URLs. Drops that carry files, streams or
 * URLs go to the base class. A text drop instead asks the running Outlook, through Jacob COM
 * calls, for its current selection. Scripts read .msg files with readEmailFiles and pass the
 * result to addEmails to list it. Both paths write attachments into new temporary directories and
 * give each Email the chooser's shared MessageFormat. After entries are added, the onDrop callback
 * receives files, URLs and emails as three arrays.
 */
package net.galsavex.servoy.beans.dnd.outlook;

import com.auxilii.msgparser.Message;
import com.auxilii.msgparser.MsgParser;
import com.auxilii.msgparser.RecipientEntry;
import com.auxilii.msgparser.attachment.Attachment;
import com.auxilii.msgparser.attachment.FileAttachment;
import com.auxilii.msgparser.attachment.MsgAttachment;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.LibraryLoader;
import com.jacob.com.Variant;
import com.servoy.extensions.plugins.file.JSFile;
import com.servoy.j2db.Messages;
import com.servoy.j2db.util.Debug;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.JEditorPane;
import javax.swing.text.EditorKit;

import net.galsavex.servoy.beans.dnd.DnDFileChooser;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;

public class DnDOutlookChooser extends DnDFileChooser
{
	private static final long serialVersionUID = 1L;

	private static final String VERSION = "1.1";

	/**
	 * Each Email gets the instance current at its creation. Because js_setEmailFormat replaces the
	 * field with a new instance, a format change affects only Emails built afterwards.
	 */
	private MessageFormat emailFormat;

	/**
	 * Decided once, in the constructor. When it is false, Outlook drops yield no mails, while .msg
	 * reading still works.
	 */
	private final boolean jacobInstalled;

	/**
	 * Parent under which each attachment gets its own new directory, so two attachments with the
	 * same name do not overwrite each other.
	 */
	private final File userTempDirectory;

	public DnDOutlookChooser()
	{
		super();
		// {0} is the subject, {1} the sender and {2} the sent date, formatted with the given date
		// pattern.
		emailFormat = new MessageFormat("Email: {0} (from {1} on {2,date,yyyy-MM-dd HH:mm:ss})", Locale.getDefault());
		jacobInstalled = checkJacobInstalled();
		userTempDirectory = new File(System.getProperty("java.io.tmpdir"));
	}

	/**
	 * Adds the Email(s) to the current list (used after readEmailFiles)
	 */
	public void js_addEmails(Email email)
	{
		if (email != null)
		{
			// Wraps the single email so that the array overload adds it and fires onDrop once.
			js_addEmails(new Email[] { email });
		}
	}

	/**
	 * Adds the Email(s) to the current list (used after readEmailFiles)
	 */
	public void js_addEmails(Email[] emails)
	{
		if (emails != null)
		{
			for (int i = 0; i < emails.length; i++)
			{
				Email email = emails[i];
				// Null entries are skipped. onDrop still fires even when the array is empty or
				// every entry was null.
				if (email != null)
				{
					addElement(email);
				}
			}
			fireOnDrop();
		}
	}

	/**
	 * Reads .msg file(s) previously saved from Outlook
	 */
	public Email[] js_readEmailFiles(Object f)
	{
		// A script array, a Java array or a single value is turned into an array. A null argument
		// gives null.
		Object[] fileObjects = unwrap(f);
		List<Email> emails = null;

		// A null or empty argument makes the method return null rather than an empty array.
		if (fileObjects != null && fileObjects.length > 0)
		{
			MsgParser parser = new MsgParser();
			emails = new ArrayList<Email>();

			for (int i = 0; i < fileObjects.length; i++)
			{
				// Each entry may be a path String, a JSFile or a File. Anything else gives null
				// and is skipped, as are files that cannot be read.
				File file = getFileFromArg(fileObjects[i], true);
				if (file != null && file.canRead())
				{
					Message message;
					try
					{
						// A file that fails to parse is dropped silently, so the result can be
						// shorter than the input. The file's modification time becomes the
						// received date.
						message = parser.parseMsg(file);
						emails.add(parseEmail(message, new Date(file.lastModified())));
					}
					catch (IOException e)
					{
					}
				}
			}
		}

		return (emails == null ? null : emails.toArray(new Email[0]));
	}

	/**
	 * Maps one parsed .msg Message to an Email. It calls itself for each message attachment, and
	 * those nested Emails get the same received date as the outer file.
	 */
	private Email parseEmail(Message message, Date modified)
	{
		Email email = new Email(emailFormat);
		email.setId(message.getMessageId());
		// Set to NORMAL first. It is overwritten below from the X-Priority header.
		email.setImportance(Email.NORMAL);

		String from = message.getFromName();
		// With a display name the sender reads "Name <address>". Without one it is just the
		// address.
		if (from != null)
			from = from + " <" + message.getFromEmail() + ">";
		else
			from = message.getFromEmail();
		email.setFrom(from);

		List<RecipientEntry> recipients = message.getRecipients();

		StringBuffer rec = new StringBuffer();
		boolean first = true;
		// Recipients are joined with ", " using each entry's toString form.
		for (RecipientEntry entry : recipients)
		{
			if (!first) rec.append(", ");
			first = false;
			rec.append(entry.toString());
		}
		email.setRecipients(rec.toString());
		email.setCcs(message.getDisplayCc());
		email.setSubject(message.getSubject());
		String rtf = message.getBodyRTF();
		email.setRtf(rtf);
		// HTML is derived from the RTF body through Swing's editor kits. A null RTF body, or a
		// failed conversion, leaves html null.
		email.setHtml(rtf == null ? null : rtfToHtml(new StringReader(rtf)));
		email.setText(message.getBodyText());

		email.setSentOn(message.getDate());
		email.setReceivedOn(modified);

		// X-Priority 1-2 is HIGH (2), 3 or no X-Priority header NORMAL (1), 4-5 LOW (0)
		Integer priority = getPriorityFromHeaders(message.getHeaders());
		email.setImportance(priority == null || priority.intValue() == 3 ? Email.NORMAL : priority.intValue() < 3 ? Email.HIGH : Email.LOW);

		List<Attachment> attachments = message.getAttachments();
		if (attachments != null && attachments.size() > 0)
		{
			// The list is set on the Email even when no file was written, so an Email with only
			// message attachments gets an empty list.
			List<File> files = new ArrayList<File>();
			List<Email> emailAttachements = null;
			BufferedOutputStream bos;
			for (Attachment a : attachments)
			{
				if (a instanceof FileAttachment)
				{
					FileAttachment fa = (FileAttachment) a;
					String fileName = normalize(fa.getFilename());
					bos = null;
					// A failed write leaves the file out of the list. The finally block still
					// closes the stream when it was opened.
					try
					{
						// createTempDirectory makes a unique directory for each attachment, so the
						// sanitized name only has to be unique inside it.
						File f = new File(Files.createTempDirectory(userTempDirectory.toPath(), "attachment").toFile(), fileName);
						bos = new BufferedOutputStream(new FileOutputStream(f));
						bos.write(fa.getData());
						bos.flush();
						files.add(f);
					}
					catch (IOException e)
					{
					}
					finally
					{
						if (bos != null)
						{
							try
							{
								bos.close();
							}
							catch (IOException e)
							{
							}
						}
					}
				}
				else if (a instanceof MsgAttachment)
				{
					MsgAttachment ma = (MsgAttachment) a;
					// Embedded messages become nested Email objects instead of files on disk.
					Email attachedEmail = parseEmail(ma.getMessage(), modified);
					if (emailAttachements == null) emailAttachements = new ArrayList<Email>();
					emailAttachements.add(attachedEmail);
				}
			}
			email.setAttachments(files);
			// Stays null when the message has no message attachments.
			email.setAttachedEmails(emailAttachements);
		}

		return email;
	}

	/**
	 * Returns the version of the bean
	 */
	@Override
	public String js_getVersion()
	{
		return DnDOutlookChooser.VERSION;
	}

	/**
	 * Returns the actual emails from the grid
	 */
	public Email[] js_getEmails()
	{
		// Only Email entries of the model are collected, leaving files and URLs out. The result is
		// never null: an empty array is returned when there are none.
		List<Email> array = null;
		if (model.size() > 0)
		{
			array = new ArrayList<Email>();
			for (int i = 0; i < model.size(); i++)
			{
				if (model.get(i) instanceof Email)
				{
					array.add((Email) model.get(i));
				}
			}
		}
		return array == null || array.size() == 0 ? new Email[0] : array.toArray(new Email[0]);
	}

	/**
	 * The pattern used to the send subject in the grid. Use {0} for the subject, {1} for from and {2} for send date. Default: "Email: {0} (from {1} on {2,date,yyyy-MM-dd HH:mm:ss})".
	 */
	public String js_getEmailFormat()
	{
		return emailFormat.toPattern();
	}

	/**
	 * The pattern used to the send subject in the grid. Use {0} for the subject, {1} for from and {2} for send date. Default: "Email: {0} (from {1} on {2,date,yyyy-MM-dd HH:mm:ss})".
	 */
	public void js_setEmailFormat(String fmt)
	{
		// Null or blank text keeps the current format. Other text passes through
		// Messages.getStringIfPrefix before becoming the pattern, and an invalid pattern makes
		// MessageFormat throw IllegalArgumentException.
		if (fmt != null && fmt.trim().length() > 0)
			emailFormat = new MessageFormat(Messages.getStringIfPrefix(fmt), Locale.getDefault());
	}

	/**
	 * Drag 'n' drop
	 */
	@Override
	public void drop(DropTargetDropEvent dtde)
	{
		// Records whether acceptDrop was called. That decides, on every exit path, between handing
		// the drop to the base class or rejecting it, and finishing it with dropComplete(false).
		boolean accepted = false;
		try
		{
			Transferable tr = dtde.getTransferable();
			DataFlavor[] flavors = tr.getTransferDataFlavors();
			List<Email> emails = null;
			// The first file, stream, URL or text/uri-list flavor hands the whole drop to the base
			// class. A String flavor is read as a drag from Outlook, and the mails come from Outlook's
			// current selection, not from the transferable.
			for (int i = 0; i < flavors.length; i++)
			{
				// Check if it is a file
				if (flavors[i].isFlavorJavaFileListType() || flavors[i].isRepresentationClassInputStream() || flavors[i].getRepresentationClass().equals(URL.class)
					|| flavors[i].isMimeTypeEqual("text/uri-list"))
				{
					super.drop(dtde);
					return;
				}

				// Check if it is text
				if (flavors[i].getRepresentationClass().equals(String.class))
				{
					// Accepted before Outlook is queried, because the mails come from Outlook's
					// selection and not from the transferable.
					dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
					accepted = true;

					emails = getSelectedOutlookMails();
					// When Outlook returns no mails, the loop goes on with the remaining flavors.
					if (emails != null && emails.size() > 0)
					{
						Iterator<Email> iterator = emails.iterator();
						while (iterator.hasNext())
						{
							addElement(iterator.next());
						}
						dtde.dropComplete(true);
						repaint();
						fireOnDrop();
						return;
					}
				}
			}
			// If no flavor matched, the base class handles the drop. If a text flavor was accepted
			// but gave no mails, the drop is completed as failed.
			if (!accepted) super.drop(dtde);
			else dtde.dropComplete(false);
		}
		catch (Exception e)
		{
			Debug.error("Drop error:" + e.getLocalizedMessage());
			if (!accepted) dtde.rejectDrop();
			else dtde.dropComplete(false);
		}
	}

	@Override
	protected void fireOnDrop()
	{
		// The callback always gets three arrays in this order: files, URLs, emails. The current
		// window is then repainted.
		if (getOnDrop() != null)
		{
			runFunctionByName(getOnDrop(), new Object[] { js_getFiles(), js_getURLs(), js_getEmails() });
			if (app != null && app.getCurrentWindow() != null) app.getCurrentWindow().repaint();
		}
	}

	@Override
	protected void fireOnOmit(Object[] deleted)
	{
		if (getOnOmit() != null)
		{
			// The removed items come first, followed by the remaining files, URLs and emails.
			runFunctionByName(getOnOmit(), new Object[] { deleted, js_getFiles(), js_getURLs(), js_getEmails() });
			if (app != null && app.getCurrentWindow() != null) app.getCurrentWindow().repaint();
		}
	}

	/**
	 * Reads the mails selected in Outlook's active explorer. It returns null when Jacob is missing
	 * or no mail was usable. On an exception it returns the mails collected before the failure, or
	 * null if there were none.
	 */
	private List<Email> getSelectedOutlookMails()
	{
		if (!isJacobInstalled())
		{
			Debug.error("Cannot retrieve emails, Jacob is not properly deployed and loaded!");
			return null;
		}

		List<Email> emails = null;

		try
		{
			ActiveXComponent outlook = new ActiveXComponent("Outlook.Application");
			Dispatch explorer = Dispatch.get(outlook, "ActiveExplorer").toDispatch();
			Dispatch selection = Dispatch.get(explorer, "Selection").toDispatch();
			Variant count = Dispatch.get(selection, "Count");
			int intCount = count.changeType(Variant.VariantInt).getInt();
			// The loop runs from 1 to Count inclusive, because Item is called with indexes from 1.
			for (int mailIndex = 1; mailIndex <= intCount; mailIndex++)
			{
				Dispatch mailItem = Dispatch.call(selection, "Item", new Variant(mailIndex)).toDispatch();
				Variant senderName = Dispatch.get(mailItem, "SenderName");
				Variant subject = Dispatch.get(mailItem, "Subject");
				Variant body = Dispatch.get(mailItem, "Body");
				Variant htmlBody = Dispatch.get(mailItem, "HTMLBody");
				Variant id = Dispatch.get(mailItem, "EntryID");

				// Items lacking an EntryID, subject or sender are skipped and not counted.
				if (id == null || subject == null || senderName == null) continue;

				Email emailMessage = new Email(emailFormat);
				emailMessage.setId(id.toString());
				emailMessage.setSubject(subject.toString());
				emailMessage.setFrom(senderName.toString());
				// Empty bodies are left unset rather than stored as empty strings.
				if (body != null && body.toString().length() > 0) emailMessage.setText(body.toString());
				if (htmlBody != null && htmlBody.toString().length() > 0) emailMessage.setHtml(htmlBody.toString());

				Variant sentDate = Dispatch.get(mailItem, "SentOn");
				if (sentDate != null)
				{
					emailMessage.setSentOn(sentDate.changeType(Variant.VariantDate).getJavaDate());
				}

				Variant receivedDate = Dispatch.get(mailItem, "ReceivedTime");
				if (receivedDate != null)
				{
					emailMessage.setReceivedOn(receivedDate.changeType(Variant.VariantDate).getJavaDate());
				}

				Variant recipients = Dispatch.get(mailItem, "To");
				if (recipients != null)
				{
					emailMessage.setRecipients(recipients.toString());
				}
				Variant ccs = Dispatch.get(mailItem, "CC");
				if (ccs != null)
				{
					emailMessage.setCcs(ccs.toString());
				}

				Variant importance = Dispatch.get(mailItem, "Importance");
				if (importance != null)
				{
					// The Outlook importance number is stored as it is. The .msg path instead maps
					// X-Priority onto the Email constants.
					emailMessage.setImportance(importance.changeType(Variant.VariantInt).getInt());
				}

				Dispatch attachments = Dispatch.get(mailItem, "Attachments").toDispatch();
				Variant attachmentCount = Dispatch.get(attachments, "Count");
				int attachCount = attachmentCount.changeType(Variant.VariantInt).getInt();
				if (attachCount > 0)
				{
					List<File> files = new ArrayList<File>();
					for (int attachmentIndex = 1; attachmentIndex <= attachCount; attachmentIndex++)
					{
						Dispatch attachment = Dispatch.call(attachments, "Item", new Variant(attachmentIndex)).toDispatch();
						String fileName = normalize(Dispatch.get(attachment, "FileName").toString());
						// Each attachment is saved by Outlook into its own new directory. An
						// exception here ends the whole loop through the outer catch, so later
						// mails are lost.
						File file = new File(Files.createTempDirectory(userTempDirectory.toPath(), "attachment").toFile(), fileName);
						Dispatch.call(attachment, "SaveAsFile", new Object[] { file.getAbsolutePath() });
						files.add(file);
					}
					emailMessage.setAttachments(files);
				}

				// The list is created lazily, so it stays null until the first usable mail.
				if (emails == null) emails = new ArrayList<Email>();
				emails.add(emailMessage);
			}
			return emails;
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
		return emails;
	}

	/**
	 * Checks only that a file with the DLL name LibraryLoader prefers for this JVM exists in the
	 * .servoy folder of the user's home directory. It neither loads the DLL nor checks its
	 * version. Any exception counts as not installed.
	 */
	private boolean checkJacobInstalled()
	{
		try
		{
			// Check if DLL installed
			String jacobLib = LibraryLoader.getPreferredDLLName() + ".dll";
			File servoyDir = new File(System.getProperty("user.home"), "/.servoy/");
			File jacobFile = new File(servoyDir, jacobLib);
			return jacobFile.exists();
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	private boolean isJacobInstalled()
	{
		return jacobInstalled;
	}

	/**
	 * Keeps ".", digits and ASCII letters and replaces every other character with "_". For example
	 * "my file(1).pdf" becomes "my_file_1_.pdf". Null is returned unchanged.
	 */
	private static String normalize(String in)
	{
		if (in != null && in.length() > 0)
		{
			StringBuilder out = new StringBuilder();
			for (int i = 0; i < in.length(); i++)
			{
				char c = in.charAt(i);
				if (c == '.' || c > '/' && c < ':' || c > '@' && c < '[' || c > '`' && c < '{')
					out.append(c);
				else
					out.append('_');
			}
			return out.toString();
		}
		return in;
	}

	/**
	 * A Rhino array is copied, with each element converted to a Java object. A Java array is
	 * returned as it is. Any other non-null value becomes a one-element array, and null gives
	 * null.
	 */
	protected Object[] unwrap(Object f)
	{
		Object[] files = null;
		if (f != null)
		{
			if (f instanceof NativeArray)
			{
				files = ((NativeArray) f).toArray();
				for (int i = 0; i < files.length; i++)
					files[i] = Context.jsToJava(files[i], Object.class);
			}
			else if (f instanceof Object[])
			{
				return (Object[]) f;
			}
			else
			{
				files = new Object[] { f };
			}
		}
		return files;
	}

	/**
	 * Turns a path String, a JSFile or a File into a File. Any other type, including null, gives
	 * null.
	 */
	protected File getFileFromArg(Object f, boolean createFileInstance)
	{
		File file = null;
		if (f instanceof String)
		{
			file = new File((String) f);
		}
		else if (f instanceof JSFile)
		{
			file = ((JSFile) f).getFile();
		}
		else if (f instanceof File)
		{
			file = (File) f;
		}
		return file;
	}

	private Integer getPriorityFromHeaders(String headers)
	{
		if (headers == null) return null;

		// Headers are split on newlines. The first line starting with x-priority, in any letter
		// case, decides the result even when its value cannot be parsed.
		String[] headerLines = headers.split("\n");
		for (String headerLine : headerLines)
		{
			if (headerLine.toLowerCase().startsWith("x-priority"))
			{
				// Skips the 11 characters of "x-priority:", so "X-Priority: 1" yields 1. A value
				// such as "1 (Highest)" fails to parse and gives null, which the caller treats as
				// normal importance.
				String priorityString = headerLine.substring("x-priority:".length()).trim();
				try
				{
					return Integer.parseInt(priorityString);
				}
				catch (NumberFormatException e)
				{
					return null;
				}
			}
		}

		return null;
	}

	/**
	 * Loads the RTF into a Swing document with the RTF editor kit, then writes that same document
	 * out with the HTML kit. Any read or write error gives null.
	 */
	public static String rtfToHtml(Reader rtf)
	{
		JEditorPane p = new JEditorPane();
		p.setContentType("text/rtf");
		EditorKit kitRtf = p.getEditorKitForContentType("text/rtf");
		try
		{
			kitRtf.read(rtf, p.getDocument(), 0);
			kitRtf = null;
			EditorKit kitHtml = p.getEditorKitForContentType("text/html");
			Writer writer = new StringWriter();
			kitHtml.write(writer, p.getDocument(), 0, p.getDocument().getLength());
			return writer.toString();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class[] getAllReturnedTypes()
	{
		// Declares Email as the type whose instances scripts receive from this bean.
		return new Class[] { Email.class };
	}

	@Override
	public String[] getParameterNames(String methodName)
	{
		// Parameter hints for the two script methods added here. All other names are handled by
		// the base class.
		if ("readEmailFiles".equals(methodName))
		{
			return new String[] { "file|jsFile|path|files|jsFiles|paths" };
		}
		else if ("addEmails".equals(methodName))
		{
			return new String[] { "email|emails" };
		}
		else
		{
			return super.getParameterNames(methodName);
		}
	}

	@Override
	public String getSample(String methodName)
	{
		// Builds sample code for the members added here, with getToolTip's text as the opening
		// comment line and the %%elementName%% placeholder kept in the text.
		if ("getEmails".equals(methodName))
		{
			StringBuffer buff = new StringBuffer();
			buff.append("//");
			buff.append(getToolTip(methodName));
			buff.append("\n\t");
			buff.append("var array = %%elementName%%.getEmails();\n");
			return buff.toString();
		}
		else if ("emailFormat".equals(methodName))
		{
			StringBuffer buff = new StringBuffer();
			buff.append("//");
			buff.append(getToolTip(methodName));
			buff.append("\n\t");
			buff.append("var emailFormat = %%elementName%%.emailFormat;\n\t");
			buff.append("%%elementName%%.emailFormat = 'Message from {1} on {2,date,yyyy/MM/dd");
			buff.append("\' at \'");
			buff.append("HH:mm:ss\'");
			buff.append("}: {0}'\n");
			return buff.toString();
		}
		else if ("readEmailFiles".equals(methodName))
		{
			StringBuffer buff = new StringBuffer();
			buff.append("//");
			buff.append(getToolTip(methodName));
			buff.append("\n\t");
			buff.append("var file = plugins.file.convertToJSFile('aFilePath.msg');\n\t");
			buff.append("var email = %%elementName%%.readEmailFiles(file);\n\t");
			buff.append("var files = plugins.file.getFolderContents('messages', '.msg');\n\t");
			buff.append("var emails = %%elementName%%.readEmailFiles(files);\n\t");
			return buff.toString();
		}
		else if ("addEmails".equals(methodName))
		{
			StringBuffer buff = new StringBuffer();
			buff.append("//");
			buff.append(getToolTip(methodName));
			buff.append("\n\t");
			buff.append("var file = plugins.file.convertToJSFile('aFilePath.msg');\n\t");
			buff.append("var email = %%elementName%%.readEmailFiles(file);\n\t");
			buff.append("%%elementName%%.addEmails(email);\n\t");
			buff.append("var files = plugins.file.getFolderContents('messages', '.msg');\n\t");
			buff.append("var emails = %%elementName%%.readEmailFiles(files);\n\t");
			buff.append("%%elementName%%.addEmails(emails);\n\t");
			return buff.toString();
		}
		else
		{
			return super.getSample(methodName);
		}
	}

	@Override
	public String getToolTip(String methodName)
	{
		// These texts also become the first comment line of the matching getSample output.
		if ("getEmails".equals(methodName))
		{
			return "Returns an array of Email objects";
		}
		else if ("emailFormat".equals(methodName))
		{
			return "Get/Set the email format (a standard java.text.MessageFormat, where {0} = subject, {1} = from, {2} = date - can be formatted as well, for example {2,date,yyyy-MM-dd HH:mm:ss})";
		}
		else if ("readEmailFiles".equals(methodName))
		{
			return "Read email(s) coming from File(s), JSFile(s) or path(s) and return an array of Email objects";
		}
		else if ("addEmails".equals(methodName))
		{
			return "Programmatically add Email(s) objects to the list of emails in the bean";
		}
		else
		{
			return super.getToolTip(methodName);
		}
	}

}

// Stand-in for MS Outlook driven through COM ("Outlook.Application"): the current explorer's "Selection" is the
// .msg files (read with msgparser, by file name order) of the folder that the system property outlook.selection
// names; each mail item answers the properties a mail item has, and its "Attachments" save themselves with
// "SaveAsFile".
package stubs.outlook;

import com.auxilii.msgparser.Message;
import com.auxilii.msgparser.MsgParser;
import com.auxilii.msgparser.RecipientEntry;
import com.auxilii.msgparser.attachment.Attachment;
import com.auxilii.msgparser.attachment.FileAttachment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stubs.com.ComObject;

public class OutlookApplication extends ComObject
{
	@Override
	public Object get(String name)
	{
		if ("ActiveExplorer".equals(name)) return new Explorer();
		return super.get(name);
	}

	private static class Explorer extends ComObject
	{
		@Override
		public Object get(String name)
		{
			// Outlook's Selection is what the user has selected in the explorer; here it is the
			// folder's .msg files, and an empty collection when the property is unset or the
			// folder cannot be listed.
			if (!"Selection".equals(name)) return super.get(name);
			String folder = System.getProperty("outlook.selection");
			File[] files = folder == null ? null : new File(folder).listFiles((dir, n) -> n.toLowerCase().endsWith(".msg"));
			List<ComObject> items = new ArrayList<ComObject>();
			if (files != null)
			{
				Arrays.sort(files);
				for (File f : files)
					items.add(new MailItem(f));
			}
			return new Items(items);
		}
	}

	/** A 1-based collection with "Count" and "Item(i)". */
	private static class Items extends ComObject
	{
		private final List<ComObject> items;

		Items(List<ComObject> items)
		{
			this.items = items;
		}

		@Override
		public Object get(String name)
		{
			if ("Count".equals(name)) return Integer.valueOf(items.size());
			return super.get(name);
		}

		@Override
		public Object call(String name, Object[] args)
		{
			if (!"Item".equals(name)) return super.call(name, args);
			int index = ((Number)arg(args, 0)).intValue();
			if (index < 1 || index > items.size()) throw new RuntimeException("Array index out of bounds: " + index);
			return items.get(index - 1);
		}
	}

	private static class MailItem extends ComObject
	{
		private final File file;
		private final Message message;

		MailItem(File file)
		{
			this.file = file;
			try
			{
				message = new MsgParser().parseMsg(file);
			}
			catch (IOException e)
			{
				throw new RuntimeException("Cannot read " + file + ": " + e.getMessage(), e);
			}
		}

		@Override
		public Object get(String name)
		{
			switch (name)
			{
				case "EntryID" :
					// a long hex string, as Outlook's ids are
					StringBuilder id = new StringBuilder();
					for (byte b : file.getAbsolutePath().getBytes(StandardCharsets.UTF_8))
						id.append(String.format("%02X", b));
					return id.toString();
				case "Subject" :
					return text(message.getSubject());
				case "SenderName" :
					return text(message.getFromName() != null ? message.getFromName() : message.getFromEmail());
				case "Body" :
					return text(message.getBodyText());
				case "HTMLBody" :
					return text(message.getBodyHTML());
				case "To" :
					return text(message.getDisplayTo() != null ? message.getDisplayTo() : recipients());
				case "CC" :
					return text(message.getDisplayCc());
				case "SentOn" :
					return message.getDate();
				case "ReceivedTime" :
					return new Date(file.lastModified());
				case "Importance" :
					return Integer.valueOf(importance());
				case "Attachments" :
					List<ComObject> attachments = new ArrayList<ComObject>();
					// Only file attachments are listed here, whereas Outlook's Attachments also
					// hold embedded items such as attached mails.
					for (Attachment a : message.getAttachments())
						if (a instanceof FileAttachment) attachments.add(new MailAttachment((FileAttachment)a));
					return new Items(attachments);
				default :
					return super.get(name);
			}
		}

		private String recipients()
		{
			StringBuilder to = new StringBuilder();
			for (RecipientEntry r : message.getRecipients())
				to.append(to.length() > 0 ? "; " : "").append(r.getToName() != null ? r.getToName() : r.getToEmail());
			return to.toString();
		}

		/** Outlook's 0 low, 1 normal, 2 high, from the X-Priority header (1-2 high, 4-5 low). */
		private int importance()
		{
			String headers = message.getHeaders();
			if (headers != null) for (String line : headers.split("\r?\n"))
				if (line.toLowerCase().startsWith("x-priority:"))
				{
					String p = line.substring(11).trim();
					char c = p.isEmpty() ? '3' : p.charAt(0);
					return c == '1' || c == '2' ? 2 : c == '4' || c == '5' ? 0 : 1;
				}
			return 1;
		}

		private static String text(String s)
		{
			return s == null ? "" : s;
		}
	}

	private static class MailAttachment extends ComObject
	{
		private final FileAttachment attachment;

		MailAttachment(FileAttachment attachment)
		{
			this.attachment = attachment;
		}

		@Override
		public Object get(String name)
		{
			if ("FileName".equals(name)) return attachment.getLongFilename() != null ? attachment.getLongFilename() : attachment.getFilename();
			return super.get(name);
		}

		@Override
		public Object call(String name, Object[] args)
		{
			if (!"SaveAsFile".equals(name)) return super.call(name, args);
			try
			{
				Files.write(new File(String.valueOf(arg(args, 0))).toPath(), attachment.getData());
			}
			catch (IOException e)
			{
				throw new RuntimeException("Cannot save the attachment: " + e.getMessage(), e);
			}
			return null;
		}
	}
}

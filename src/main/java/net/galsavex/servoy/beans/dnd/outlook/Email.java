/*
 * Holds one email's data for Servoy scripts. Plain setters fill the fields, and each js_ method
 * forwards to the matching getter or has-method, so scripts see the same values as Java callers.
 * List-backed getters turn their lists into arrays but return null instead of an empty array. The
 * has-methods treat blank strings and empty lists as absent. The IScriptObject methods supply
 * sample script and tooltips, equals and hashCode go by id, and toString renders the email through
 * a MessageFormat.
 */
package net.galsavex.servoy.beans.dnd.outlook;

import com.servoy.j2db.scripting.IScriptObject;

import java.io.File;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Mail bean for Servoy JavaScript
 */
public class Email implements IScriptObject
{
	/**
	 * Importance levels kept in the importance field. getImportanceAsString names them, and any
	 * other int is shown as NORMAL.
	 */
	public final static int LOW = 0;
	public final static int NORMAL = 1;
	public final static int HIGH = 2;
	
	/**
	 * Set once by a constructor and read only by toString, where {0} is the subject, {1} is from
	 * and {2} is receivedOn.
	 */
	private final MessageFormat emailFormat;
	
	private String id;
	/**
	 * An int field starts at 0, so an email whose importance is never set reports LOW rather than
	 * NORMAL.
	 */
	private int importance;
	private String from;
	private String recipients;
	private String ccs;
	private String subject;
	private String html;
	private String rtf;
	private String text;
	private Date sentOn;
	private Date receivedOn;
	/**
	 * setAttachments stores the list reference it is given. Each call to getAttachments builds a
	 * new array from it.
	 */
	private List<File> attachments;
	private List<Email> attachedEmails;
	

	public String getId() {
		return this.id;
	}
	
	public String getFrom() {
		return this.from;
	}
	
	public String getRecipients() {
		return recipients;
	}
	
	public String getCcs() {
		return ccs;
	}
	
	public String getSubject() {
		return this.subject;
	}
	
	public String getHtml() {
		return html;
	}
	
	public String getText() {
		return text;
	}
	
	public Date getSentOn() {
		return sentOn;
	}
	
	public Date getReceivedOn() {
		return receivedOn;
	}
	
	/**
	 * A list of two files gives a two-element array. A null or empty list gives null rather than
	 * an empty array, so callers must test hasAttachments or check for null before reading length.
	 */
	public File[] getAttachments() {
		if (attachments != null && attachments.size()>=1) {
			return attachments.toArray(new File[0]);
		} else {
			return null;
		}
	}
	
	public void setRtf(String rtf)
	{
		this.rtf = rtf;
	}
	
	public String getRtf()
	{
		return rtf;
	}
		
	public Email() {
		// The default pattern shows receivedOn as, for example, 2021-03-04 09:05:00, using the
		// JVM's default locale.
		emailFormat = new MessageFormat("Email: {0} (from {1} on {2,date,yyyy-MM-dd HH:mm:ss})",Locale.getDefault());
	}
	
	/**
	 * The given format replaces the default pattern and must be non-null for toString to work. Its
	 * placeholders receive the same three arguments as the default pattern.
	 */
	public Email(MessageFormat emailFormat) {
		this.emailFormat = emailFormat;
	}
	
	public String js_getSubject() {
		return this.getSubject();
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public String js_getHtml() {
		return this.getHtml();
	}
	
	public void setHtml(String html) {
		this.html = html;
	}
	
	public String js_getText() {
		return this.getText();
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public String js_getFrom() {
		return this.getFrom();
	}
	
	public void setFrom(String from) {
		this.from = from;
	}
	
	public Date js_getSentOn() {
		return this.getSentOn();
	}
	
	public void setSentOn(Date sentOn) {
		this.sentOn = sentOn;
	}
	
	public Date js_getReceivedOn() {
		return this.getReceivedOn();
	}
	
	public void setReceivedOn(Date receivedOn) {
		this.receivedOn = receivedOn;
	}
	
	public String js_getRecipients() {
		return this.getRecipients();
	}
	
	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}
	
	public String js_getCcs() {
		return this.getCcs();
	}
	
	public void setCcs(String ccs) {
		this.ccs = ccs;
	}
	
	public File[] js_getAttachments() {
		return this.getAttachments();
	}
	
	public void setAttachments(List<File> files) {
		this.attachments = files;
	}
	
	public void setAttachedEmails(List<Email> emails) {
		this.attachedEmails = emails;
	}
	
	/**
	 * Works like getAttachments: a null or empty list gives null, and otherwise a new array in
	 * list order.
	 */
	public Email[] getAttachedEmails() {
		if (attachedEmails != null && attachedEmails.size()>=1) {
			return attachedEmails.toArray(new Email[0]);
		} else {
			return null;
		}
	}
	
	public Email[] js_getAttachedEmails() {
		return this.getAttachedEmails();
	}
	
	public String js_getId() {
		return this.getId();
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String js_getImportanceAsString() {
		return this.getImportanceAsString();
	}
	
	/**
	 * Only 0, 1 and 2 have names. A stored 5 prints as NORMAL, while getImportance still returns
	 * 5.
	 */
	public String getImportanceAsString() {
		if (importance == LOW) {
			return "LOW";
		} else if (importance == NORMAL) {
			return "NORMAL";
		} else if (importance == HIGH) {
			return "HIGH";
		} else {
			return "NORMAL";
		}
	}
	
	
	public int js_getImportance() {
		return this.getImportance();
	}
	
	public int getImportance() {
		return importance;
	}
	
	public void setImportance(int importance) {
		this.importance = importance;
	}
	
	public boolean hasHtml() {
		// Trimming means a body of only spaces or newlines counts as no HTML. hasText and hasRtf
		// apply the same test.
		if (html != null && html.trim().length() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean hasText() {
		if (text != null && text.trim().length() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean hasAttachments() {
		// Uses the same condition as getAttachments, since size > 0 equals size >= 1. It is true
		// exactly when that getter returns a non-null array.
		if (attachments != null && attachments.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean hasAttachedEmails() {
		// True exactly when getAttachedEmails returns a non-null array.
		if (attachedEmails != null && attachedEmails.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	
	public boolean js_hasHtml() {
		return this.hasHtml();
	}
	
	public boolean js_hasText() {
		return this.hasText();
	}
	
	public boolean js_hasAttachments() {
		return this.hasAttachments();
	}
	
	public boolean js_hasAttachedEmails() {
		return this.hasAttachedEmails();
	}
	
	public String js_getRtf() {
		return this.getRtf();
	}
	
	public boolean hasRtf() {
		if (rtf != null && rtf.trim().length() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	
	public boolean js_hasRtf() {
		return this.hasRtf();
	}

	
	/**
	 * methodName is ignored, so every method gets the same script. It loops over the emails from
	 * the dnd bean and prints each field, and it tests hasAttachments before indexing the array
	 * because getAttachments can return null. The \n\t escapes indent the generated script one
	 * level per block.
	 */
	public String getSample(String methodName)
	{
		StringBuilder out = new StringBuilder();
		out.append("var emails = elements.bean_dnd.getEmails();\n\t");
		out.append("if (emails) {\n\t\t");
			out.append("for (var i = 0; i < emails.length; i++) {\n\t\t\t");
				out.append("var email = emails[i];\n\t\t\t");
				out.append("application.output('ID: '+email.getId());\n\t\t\t");
				out.append("application.output('Subject: '+email.getSubject());\n\t\t\t");
				out.append("application.output('From: '+email.getFrom());\n\t\t\t");
				out.append("application.output('Recipients: '+email.getRecipients());\n\t\t\t");
				out.append("application.output('Sent on: '+utils.dateFormat(email.getSentOn(),'yyyy-MM-dd HH:mm:ss'));\n\t\t\t");
				out.append("application.output('Received on: '+utils.dateFormat(email.getReceivedOn(),'yyyy-MM-dd HH:mm:ss'));\n\t\t\t");
				out.append("application.output('CC: '+email.getCcs());\n\t\t\t");
				out.append("application.output('Importance: '+email.getImportanceAsString());\n\t\t\t");
				out.append("if (email.hasText()) {\n\t\t\t\t");
					out.append("application.output('Text: '+email.getText());\n\t\t\t");
				out.append("}\n\t\t\t");
				out.append("if (email.hasHtml()) {\n\t\t\t\t");
					out.append("application.output('Text: '+email.getHtml());\n\t\t\t");
				out.append("}\n\t\t\t");
				out.append("if (email.hasRtf()) {\n\t\t\t\t");
					out.append("application.output('Text: '+email.getRtf());\n\t\t\t");
				out.append("}\n\t\t\t");
				out.append("if (email.hasAttachments()) {\n\t\t\t\t");
					out.append("var attachments = email.getAttachments();\n\t\t\t\t");
					out.append("for (var j = 0; j < attachments.length; j++) {\n\t\t\t\t\t");
						out.append("var attachment = attachments[j];\n\t\t\t\t\t");
						out.append("application.output('File '+(j+1)+': '+attachment.getAbsolutePath());\n\t\t\t\t");
					out.append("}\n\t\t\t");
				out.append("} else {\n\t\t\t\t");
					out.append("application.output('No attachments');\n\t\t\t");
				out.append("}\n\t\t");
			out.append("}\n\t");
		out.append("}\n");
		return out.toString();		
	}
	

	/**
	 * Names are matched exactly and without the js_ prefix. Any name not listed here, or null,
	 * gets a null tooltip.
	 */
	public String getToolTip(String methodName)
	{
		if ("getId".equals(methodName)) {
			return "Returns the internal unique id of this email";
		} else if ("getSubject".equals(methodName)) {
			return "Returns the subject of this email";
		} else if ("getText".equals(methodName)) {
			return "Returns the plain text content of this email (if any)";
		} else if ("getHtml".equals(methodName)) {
			return "Returns the HTML content of this email (if any)";
		} else if ("getFrom".equals(methodName)) {
			return "Returns the author of this email";
		} else if ("getAttachments".equals(methodName)) {
			return "Returns an array of java.io.File for all the attachments contained in this email (or null if no attachments)";
		} else if ("getCcs".equals(methodName)) {
			return "Returns the CC values for this email";
		} else if ("getRecipients".equals(methodName)) {
			return "Returns the recipients of this email";
		} else if ("getReceivedOn".equals(methodName)) {
			return "Returns the reception Date of this email";
		} else if ("getSentOn".equals(methodName)) {
			return "Returns the sent Date of this email";
		} else if ("hasAttachments".equals(methodName)) {
			return "Returns true if this email has attachments";
		} else if ("hasText".equals(methodName)) {
			return "Returns true if this email has plain text content";
		} else if ("hasHtml".equals(methodName)) {
			return "Returns true if this email has HTML text content";
		} else if ("getImportance".equals(methodName)) {
			return "Returns the importance of the message as an int from 0 to 2";
		} else if ("getImportanceAsString".equals(methodName)) {
			return "Returns the importance of the message as a String: LOW, NORMAL or HIGH";
		} else if ("getRtf".equals(methodName)) {
			return "Returns the RTF content of this email (if any)";
		} else if ("hasAttachedEmails".equals(methodName)) {
			return "Returns true if the message read from a file has Emails attached";
		} else if ("getAttachedEmails".equals(methodName)) {
			return "Returns an array of Email objects for all the attached emails contained in this email (or null if no attached emails)";
		} else {
			return null;
		}
	}

	/**
	 * Each of these three methods returns the same value for every method name: no parameter
	 * names, nothing deprecated and no extra returned types.
	 */
	public String[] getParameterNames(String methodName)
	{
		return null;
	}

	public boolean isDeprecated(String methodName)
	{
		return false;
	}

	public Class<?>[] getAllReturnedTypes()
	{
		return null;
	}

	/**
	 * Two emails are equal when their ids match, whatever their other fields hold. An email whose
	 * id is null equals only itself.
	 */
	public boolean equals(Object obj) {
		// The identity test comes first, so an email with a null id still equals itself before the
		// id comparison is reached.
		if (obj != null && obj instanceof Email && (obj == this || this.getId() != null && this.getId().equals(((Email)obj).getId()))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * A subject or from that is not set shows as empty. They are arguments, so their single quotes
	 * are shown as they are. The date shown is receivedOn, not sentOn.
	 */
	public String toString() {
		String s = subject == null ? "" : subject;
		String f = from == null ? "" : from;
		// A null receivedOn is passed to the date placeholder as it is. Only subject and from get
		// the empty-string default.
		return emailFormat.format(new Object[] {s, f, receivedOn});
	}
	
	/**
	 * This hashes the id only, to agree with equals; an email without id hashes as the object.
	 */
	public int hashCode() {
		// Calls js_getId, which returns the same id field that equals compares.
		return this.js_getId() == null ? super.hashCode() : this.js_getId().hashCode();
	}
	
}

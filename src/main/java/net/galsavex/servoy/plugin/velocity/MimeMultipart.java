package net.galsavex.servoy.plugin.velocity;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.galsavex.servoy.plugin.velocityreport.BaseScriptObject;
import net.galsavex.servoy.plugin.velocityreport.IPrefixStringProvider;
import net.galsavex.servoy.plugin.velocityreport.util.Utils;

/**
 * The parts of a multipart post, built by a script: named parts of text ("i18n:" keys resolved),
 * bytes or a file, sent as multipart/related when related is set, else as multipart/form-data.
 */
public class MimeMultipart extends BaseScriptObject implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String DEFAULT_BYTE_MIMETYPE = "application/octet-stream";

	private final transient IPrefixStringProvider provider;
	private final List<Part> parts = new ArrayList<Part>();
	private boolean related;

	public MimeMultipart(IPrefixStringProvider provider) {
		this.provider = provider;
	}

	public void js_addText(String name, String text) {
		js_addText(name, text, "text/plain");
	}

	public void js_addText(String name, String text, String contentType) {
		parts.add(new Part(name, provider == null ? text : provider.getStringIfPrefix(text), contentType));
	}

	public void js_addBytes(String name, byte[] bytes, String contentType) {
		js_addBytes(name, bytes, contentType, null);
	}

	public void js_addBytes(String name, byte[] bytes, String contentType, String fileName) {
		parts.add(new Part(name, bytes, Utils.isEmpty(contentType) ? DEFAULT_BYTE_MIMETYPE : contentType, fileName));
	}

	public void js_addFile(String name, Object file) throws IOException {
		js_addFile(name, file, DEFAULT_BYTE_MIMETYPE);
	}

	/**
	 * The file is read at once, so the post (made on the server) carries its bytes.
	 */
	public void js_addFile(String name, Object file, String contentType) throws IOException {
		File f = Utils.unwrapFile(file);
		if (f == null) {
			throw new IOException("Not a file: " + file);
		}
		js_addBytes(name, Files.readAllBytes(f.toPath()), contentType, f.getName());
	}

	public boolean js_getRelated() {
		return related;
	}

	public void js_setRelated(boolean related) {
		this.related = related;
	}

	public List<Part> getParts() {
		return new ArrayList<Part>(parts);
	}

	public boolean isRelated() {
		return related;
	}
}

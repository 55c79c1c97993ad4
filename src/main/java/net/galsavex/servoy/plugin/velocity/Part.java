package net.galsavex.servoy.plugin.velocity;

import java.io.Serializable;

/**
 * One named part of a multipart post: text, or bytes with a file name when they come from a file.
 */
public class Part implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String contentType;
	private final String text;
	private final byte[] bytes;
	private final String fileName;

	public Part(String name, String text, String contentType) {
		this.name = name;
		this.text = text;
		this.contentType = contentType;
		this.bytes = null;
		this.fileName = null;
	}

	public Part(String name, byte[] bytes, String contentType, String fileName) {
		this.name = name;
		this.bytes = bytes;
		this.contentType = contentType;
		this.fileName = fileName;
		this.text = null;
	}

	public String getName() {
		return name;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Null for a part of bytes.
	 */
	public String getText() {
		return text;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public String getFileName() {
		return fileName;
	}
}

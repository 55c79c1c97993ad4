package net.galsavex.servoy.signing.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipException;

public class JarUnsigner
{
	/**
	 * Every generated manifest line ends with the platform line separator.
	 */
	private static final String LF = System.getProperty("line.separator");

	/**
	 * This is read once, when the class loads.
	 */
	private static String codebase = System.getProperty("codebase");//$NON-NLS-1$

	private static final int MANIFEST_LINE_LIMIT = 70;

	private static final String MANIFEST_VERSION = "Manifest-Version";

	private static final String PERMISSIONS = "Permissions";

	private static final String CODEBASE = "Codebase";

	private static final String APPLICATION_NAME = "Application-Name";

	/**
	 * Removes all signing entries from a JAR file.
	 * 
	 * 
	 * @param jartoEdit
	 *            The file to read from.
	 * @param base
	 *            The codebase to overwrite the signed value.
	 * @param appName
	 *            The application name to add when the manifest has none.
	 * @throws Exception
	 *             Something went wrong.
	 */
	public static File unsign(File jartoEdit, String base, String appName) throws Exception
	{
		// An empty file is returned unchanged and no temporary file is created.
		if (jartoEdit.length() > 0L)
		{
			String jarName = jartoEdit.getName();
			JarFile jar = null;
			File tempJar = null;

			try
			{
				// Don't verify while reading...
				jar = new JarFile(jartoEdit, false);
			}
			catch (java.io.IOException e)
			{
				throw new RuntimeException("Unable to access original file.", e);
			}

			// delFlag becomes true only after the temporary jar is fully written and closed. While
			// it is false, the finally block deletes the temporary file.
			boolean delFlag; // to record outcome
			try
			{
				tempJar = File.createTempFile(jarName, null);
				delFlag = false; // nothing to cleanup yet
			}
			catch (java.io.IOException e)
			{
				throw new RuntimeException("Unable to create intermediate file.", e);
			}

			try
			{ // set up for cleanup
				JarOutputStream newJar = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(tempJar)));
				try
				{ // set up to close stream

					byte[] buffer = new byte[8 * 1024];
					int bytesRead = 0;

					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements())
					{
						JarEntry entry = entries.nextElement();
						String name = entry.getName();
						String upperName = name.toUpperCase();
						// Entries whose upper-cased name ends in RSA, SF or DSA are treated as
						// signature files and not copied at all, whatever directory they sit in.
						boolean isSigning = upperName.endsWith("RSA") || upperName.endsWith("SF") || upperName.endsWith("DSA");
						boolean isManifest = upperName.endsWith("MANIFEST.MF");

						InputStream is = null;

						if (!isSigning)
						{
							try
							{
								is = new BufferedInputStream(jar.getInputStream(entry));
							}
							catch (Exception e)
							{
								throw e;
							}

							// Only the name is carried over. The copied entry does not keep the
							// original entry's time, method or extra data.
							JarEntry destEntry = new JarEntry(name);
							newJar.putNextEntry(destEntry);

							// The manifest is rebuilt rather than copied. The continue ending this branch
							// makes sure the original manifest bytes never reach the copy loop
							// below.
							if (isManifest)
							{
								// This reassigns the parameter, so the system property "codebase"
								// is the fallback when no base is passed.
								if (base == null)
								{
									base = codebase;
								}
								String content = parseManifest(is, jarName, base, appName);
								if (content != null)
								{
									// The manifest text is encoded with the platform default
									// charset.
									InputStream manifest = new ByteArrayInputStream(content.getBytes());
									while ((bytesRead = manifest.read(buffer)) != -1)
										newJar.write(buffer, 0, bytesRead);

									newJar.flush();
									newJar.closeEntry();
								}
								continue;
							}

							try
							{
								bytesRead = 0;
								while (bytesRead != -1)
								{
									try
									{
										// read from the file
										bytesRead = is.read(buffer);
									}
									catch (Exception e)
									{
										// If we can't read the input, it's an internal error.
										throw e;
									}

									if (bytesRead != -1)
									{
										try
										{
											// write to the new jar file
											newJar.write(buffer, 0, bytesRead);
										}
										catch (ZipException e)
										{
											// Good chance it is a duplicate copy -- we can't be sure.
											throw e;
										}
									}
									else
									{
										break;
									}
								}
							}
							catch (Exception e)
							{
								// a read error
								throw e;
							}
							finally
							{
								try
								{
									// very important!
									newJar.flush();
									newJar.closeEntry();
								}
								catch (IOException ex)
								{
									// settle for this...
									ex.printStackTrace();
								}
							} // end intermediate recovery
						}
					}
				}
				catch (Exception ex)
				{
					throw ex;
				}
				finally
				{
					// clean up
					try
					{
						newJar.close();
					}
					catch (IOException ex)
					{
						// without its central directory the copy is unreadable, so the original stays
						throw ex;
					}
				}

				// Cleanup is complete, so we set the flag before returning
				delFlag = true;
			}
			catch (Exception ex)
			{
				throw ex;
			}
			finally
			{
				try
				{
					// The source jar is closed before the original file is deleted or replaced.
					jar.close();
				}
				catch (IOException ex)
				{
					// settle for this
					ex.printStackTrace();
				}

				// Toss the temporary file on an incomplete run
				if (!delFlag)
				{
					boolean del_state = tempJar.delete();
					if (!del_state)
					{
						System.err.println("ERROR Failed to delete: " + tempJar.getAbsolutePath());//$NON-NLS-1$
					}
				}
			}

			if (delFlag)
			{
				//success, proceed
				File origFile = jartoEdit;

				// attempt to delete the original file
				boolean del_state = origFile.delete();
				// A failed delete is only logged. The rename is then attempted anyway, and the
				// copy below overwrites the file if the rename fails.
				if (!del_state)
				{
					System.err.println("ERROR Failed to delete: " + origFile.getAbsolutePath());//$NON-NLS-1$
				}

				// first attempt at replacing the jar with a rename.
				if (tempJar.renameTo(origFile))
				{
					return new File(origFile.getAbsolutePath());
				}

				// This is the fallback when rename fails: the bytes are copied into the original
				// path, and then the temporary file is removed.
				FileInputStream fis = null; // source file

				FileOutputStream fos = null; // destination file

				FileChannel sourceChannel = null;

				FileChannel destinationChannel = null;

				try
				{
					// make connections
					fis = new FileInputStream(tempJar);
					fos = new FileOutputStream(origFile);
					sourceChannel = fis.getChannel();
					destinationChannel = fos.getChannel();
					// copy data
					destinationChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
				}
				catch (Exception e)
				{
					throw e;
				}
				finally
				{
					// clean up
					try
					{
						if (sourceChannel != null) sourceChannel.close();
					}
					catch (Exception e)
					{
						//nothing to do
					}
					try
					{
						if (destinationChannel != null) destinationChannel.close();
					}
					catch (Exception e)
					{
						//nothing to do
					}
					try
					{
						if (fis != null) fis.close();
					}
					catch (Exception e)
					{
						//nothing to do
					}
					try
					{
						if (fos != null) fos.close();
					}
					catch (Exception e)
					{
						//nothing to do
					}
				}

				// delete the temporary archive
				tempJar.delete();

				return new File(origFile.getAbsolutePath());
			}
		}

		return jartoEdit;

	}

	/**
	 * Rewrites the manifest without digests, with all permissions, the codebase and an application name.
	 * Returns null if the manifest could not be read.
	 */
	private static String parseManifest(InputStream stream, String jarName, String base, String appName)
	{
		StringBuffer buffer = new StringBuffer();
		try
		{
			Manifest manifest = new Manifest(stream);
			Attributes attributes = manifest.getMainAttributes();
			// If the source manifest has no Manifest-Version, the text "null" is written as its
			// value.
			String version = attributes.getValue(MANIFEST_VERSION);
			buffer.append(MANIFEST_VERSION);
			buffer.append(": ");//$NON-NLS-1$			
			buffer.append(version);
			buffer.append(LF);
			// Permissions is always forced to all-permissions. Any existing value is dropped by
			// the filter of the main attributes below.
			buffer.append(PERMISSIONS + ": all-permissions");
			buffer.append(LF);

			// add Application-Name if missing
			if (!attributes.containsKey(new Attributes.Name(APPLICATION_NAME)))
			{
				StringBuffer buff = new StringBuffer();
				buff.append(APPLICATION_NAME + ": ");
				if (appName != null && !appName.isEmpty())
				{
					buff.append(appName);
				}
				else
				{
					buff.append(jarName);
				}
				if (buff.length() > MANIFEST_LINE_LIMIT)
				{
					limitLine(buffer, buff.toString());
				}
				else
				{
					buffer.append(buff);
				}
				buffer.append(LF);
			}

			// add Codebase, defaulting to any
			if (base == null)
			{
				base = "*";
			}
			if (base != null)
			{
				StringBuffer inner = new StringBuffer();
				inner.append(CODEBASE + ": ");
				// A comma-separated list such as "a.com,b.com" is written as "a.com b.com".
				inner.append(base.replaceAll(",", " "));
				if (inner.length() > MANIFEST_LINE_LIMIT)
				{
					limitLine(buffer, inner.toString());
				}
				else
				{
					buffer.append(inner);
				}
				buffer.append(LF);
			}

			// main attributes
			for (Object s : attributes.keySet())
			{
				// These three headers have already been written above, so they are skipped here to
				// avoid duplicates; an Application-Name the manifest has is kept here. The match ignores case.
				if (!MANIFEST_VERSION.equalsIgnoreCase(s.toString()) && !PERMISSIONS.equalsIgnoreCase(s.toString()) &&
					!CODEBASE.equalsIgnoreCase(s.toString()))
				{
					String value = attributes.getValue((s.toString()));
					StringBuffer inner = new StringBuffer();
					inner.append(s.toString());
					inner.append(": ");
					inner.append(value);
					if (inner.length() > MANIFEST_LINE_LIMIT)
					{
						limitLine(buffer, inner.toString());
					}
					else
					{
						buffer.append(inner);
					}
					buffer.append(LF);
				}
			}

			// The blank line ends the main section, before the per-entry Name sections start.
			buffer.append(LF);
			buffer.append(LF);

			// files list
			Map<String, Attributes> map = manifest.getEntries();
			for (String s : map.keySet())
			{
				if (!MANIFEST_VERSION.equalsIgnoreCase(s.toString()) && !PERMISSIONS.equalsIgnoreCase(s.toString()) &&
					!CODEBASE.equalsIgnoreCase(s.toString()) && !APPLICATION_NAME.equalsIgnoreCase(s.toString()))
				{
					Attributes value = map.get(s);
					StringBuffer inner = new StringBuffer();
					inner.append("Name: ");
					inner.append(s);
					if (inner.length() > MANIFEST_LINE_LIMIT)
					{
						limitLine(buffer, inner.toString());
					}
					else
					{
						buffer.append(inner);
					}
					buffer.append(LF);

					for (Object o : value.keySet())
					{
						String oString = o.toString();
						// Per-entry digests are dropped because the signature files that checked
						// them are removed. An entry with no other attributes keeps only its Name
						// line.
						if (oString.contains("-Digest"))
						{
							continue;
						}

						String v = value.getValue(oString);
						inner = new StringBuffer();
						inner.append(oString);
						inner.append(": ");
						inner.append(v);
						if (inner.length() > MANIFEST_LINE_LIMIT)
						{
							limitLine(buffer, inner.toString());
						}
						else
						{
							buffer.append(inner);
						}
						buffer.append(LF);
					}
					buffer.append(LF);
				}
			}

			buffer.append(LF);
			buffer.append(LF);
		}
		catch (IOException e)
		{
			System.err.println("Error parsing the MANIFEST.MF file");//$NON-NLS-1$
			e.printStackTrace(System.err);
			return null;
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
					//do nothing
				}
			}
		}

		return buffer.toString();
	}

	/**
	 * Folds one header line so that no physical line is longer than MANIFEST_LINE_LIMIT. A
	 * continuation line starts with a space, so it carries one character less. For example, a
	 * 150-character line gives nb = 2 and rest = 150 - 139 = 11. The output is [0,70), then " " +
	 * [70,139), then " " + [139,150). No line separator follows the last piece; the caller adds
	 * it.
	 */
	private static void limitLine(StringBuffer buffer, String innerString)
	{
		int nb = innerString.length() / MANIFEST_LINE_LIMIT;
		// characters left after the full lines (continuation lines hold one less because of the leading space)
		int rest = innerString.length() - (nb * MANIFEST_LINE_LIMIT - (nb - 1));

		int i = 0;
		for (i = 0; i < nb; i++)
		{
			if (i > 0)
			{
				buffer.append(' ');
			}

			int minus = i - 1;
			if (minus < 0)
			{
				minus = 0;
			}
			// The first line takes 70 characters. Each later line starts i characters earlier than
			// i*70, to account for the spaces already used.
			buffer.append(innerString.substring(i * MANIFEST_LINE_LIMIT - minus, (i + 1) * MANIFEST_LINE_LIMIT - i * 1));
			buffer.append(LF);
		}
		if (rest > 0)
		{
			buffer.append(' ');
			buffer.append(innerString.substring(i * MANIFEST_LINE_LIMIT - (i - 1), innerString.length()));
		}
	}
}

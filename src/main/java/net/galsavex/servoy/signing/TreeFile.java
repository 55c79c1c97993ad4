/*
 * Models each file or directory in the signing tree as a File that carries a signing state and the
 * public key it is compared against. checkState computes the state when the node is built and
 * again whenever setKey gets a different key. Children are listed lazily and inherit the key, and
 * the kept parent object lets getPath rebuild the node chain up to a root.
 */
package net.galsavex.servoy.signing;

import java.io.File;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.galsavex.servoy.signing.utils.CertUtils;

public class TreeFile extends File
	{
	private static final long			serialVersionUID	= 1L;

	/**
	 * Filled on the first list call and then cached; it stays null for files and for directories
	 * with no accepted entries.
	 */
	private List<TreeFile>				children;
	private STATE						state;

	private PublicKey					key;
	/**
	 * Kept as an object because File only stores the parent path, while getParentTreeFile needs
	 * the node itself.
	 */
	private File						parent;

	public enum STATE
		{
		FOLDER, SIGNED, SELFSIGNED, JAR, SELFJAR, EXPIRED, INVALID, MISSING, ERROR, LOCKED
		};

	public TreeFile(File parent, String child)
		{
		super(parent, child);
		this.parent = parent;
		checkState();
		}

	public TreeFile(File parent, String child, PublicKey key)
		{
		super(parent, child);
		this.parent = parent;
		this.key = key;
		checkState();
		}

	public List<TreeFile> list(JarNameFilter filter)
		{
		if (isDirectory() && children == null)
			{
			// The filter keeps only jars and directories that contain jars, so branches without
			// jars never become children.
			File liste[] = listFiles(filter);
			if (liste != null && liste.length > 0)
				{
				children = new ArrayList<TreeFile>();
				for (int i = 0; i < liste.length; i++)
					{
					TreeFile tf = new TreeFile(this, liste[i].getName(), key);
					tf.setKey(key);
					children.add(tf);
					}
				}
			}
		return children;
		}

	public void setKey(PublicKey newKey)
		{
		// Keys are compared by reference, so only a different key object triggers a new check.
		boolean needCheckState = newKey != key;
		key = newKey;
		if (needCheckState)
			checkState();
		}

	public File getFile()
		{
		return this;
		}

	public STATE getState()
		{
		return state;
		}

	public void setState(STATE newState)
		{
		state = newState;
		}

	public void checkState()
		{
		if (isDirectory())
			{
			state = STATE.FOLDER;
			}
		else if (!renameTo(this)) // renaming onto itself fails when the file is locked
			{
			// A file that can't be renamed onto itself gets LOCKED, and its signature is never
			// read.
			state = STATE.LOCKED;
			}
		else
			{
			boolean invalidSignature = false;
			X509Certificate cert = null;
			try
				{
				cert = CertUtils.readSignature(getAbsolutePath());
				}
			catch (SecurityException ex)
				{
				// A SecurityException whose message contains "invalid" sets INVALID; any other
				// failure leaves cert null, which gives ERROR when there is no key.
				invalidSignature = ex.getMessage().toLowerCase().contains("invalid");
				}
			catch (Exception e)
				{
				// skip otherwise
				}

			if (invalidSignature)
				state = STATE.INVALID;
			else
				{
				// The checks run in a fixed order (validity, certificate validity, attributes,
				// self-signed), and the first check that fails decides the state; without a key
				// the best result is JAR or SELFJAR.
				if (key == null) // no key to compare against
					{
					if (cert != null)
						{
						if (CertUtils.checkValidity(cert))
							{
							if (CertUtils.checkCertificateValidity(cert))
								{
								if (CertUtils.checkAttributes(this))
									{
									if (CertUtils.checkSelfSigned(cert))
										state = STATE.SELFJAR;
									else
										state = STATE.JAR;
									}
								else
									state = STATE.MISSING;
								}
							else
								state = STATE.INVALID;
							}
						else
							state = STATE.EXPIRED;
						}
					else
						state = STATE.ERROR;
					}
				else
					{
					// Only a certificate that matches the key can reach SIGNED or SELFSIGNED; a
					// certificate that doesn't match runs the same checks but ends at JAR or
					// SELFJAR.
					if (CertUtils.isIdentical(cert, key)) // test for signed JAR (with valid signature and matching key)
						{
						if (CertUtils.checkValidity(cert))
							{
							if (CertUtils.checkCertificateValidity(cert))
								{
								if (CertUtils.checkAttributes(this))
									{
									if (CertUtils.checkSelfSigned(cert))
										state = STATE.SELFSIGNED;
									else
										state = STATE.SIGNED;
									}
								else
									state = STATE.MISSING;
								}
							else
								state = STATE.INVALID;
							}
						else
							state = STATE.EXPIRED;
						}
					else if (cert != null) // test for signed JAR (with valid signature but not matching key)
						{
						if (CertUtils.checkValidity(cert))
							{
							if (CertUtils.checkCertificateValidity(cert))
								{
								if (CertUtils.checkAttributes(this))
									{
									if (CertUtils.checkSelfSigned(cert))
										state = STATE.SELFJAR;
									else
										state = STATE.JAR;
									}
								else
									state = STATE.MISSING;
								}
							else
								state = STATE.INVALID;
							}
						else
							state = STATE.EXPIRED;
						}
					else
						state = STATE.ERROR;
					}
				}
			}// if
		}// checkState

	public TreeFile getParentTreeFile()
		{
		if (parent instanceof TreeFile)
			{
			return (TreeFile) parent;
			}
		return null;
		}

	public Object[] getPath(TreeFile root)
		{
		// Collects nodes from this one upward, stops before root, adds root, then reverses; for
		// example, a.jar in lib under root R gives [R, lib, a.jar].
		List parents = new ArrayList();
		parents.add(this);
		TreeFile parent = getParentTreeFile();
		while (parent != null && !root.equals(parent))
			{
			parents.add(parent);
			parent = parent.getParentTreeFile();
			}
		parents.add(root);
		Collections.reverse(parents);
		return parents.toArray();
		}

	@Override
	public String toString()
		{
		// Shows only the name in the tree; RootFile shows the full path instead.
		return getName();
		}

	}// class

/*
 * Builds a desktop window that lists the files under a root directory in a checkable tree, loads a
 * signing certificate from a keystore, and signs or strips signatures from the checked jars. The
 * Run and Remove signature actions start worker threads that send System.err into an in-memory
 * buffer, walk the checked paths recursively through signFile or unsignFile, mirror the buffer
 * into the details pane through updateInfos and finally write it to a log file. Shared fields hold
 * the preferences and the current keystore, alias, password, certificate and key, and the flags
 * valid, prive and expired that setCertificateInfo sets and Run checks. Preferences arrive through
 * the constructor and leave through savePreferences on Quit or window close. Selecting a tree node
 * recomputes that file's signature state, which the Select actions later read back from each
 * TreeFile.
 */
package net.galsavex.servoy;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.DefaultCaret;
import javax.swing.tree.TreePath;

import net.galsavex.servoy.signing.CheckTreeManager;
import net.galsavex.servoy.signing.FileSystemModel;
import net.galsavex.servoy.signing.JarTreeCellRenderer;
import net.galsavex.servoy.signing.TreeFile;
import net.galsavex.servoy.signing.TreeFile.STATE;
import net.galsavex.servoy.signing.TreePathComparator;
import net.galsavex.servoy.signing.utils.CertUtils;
import net.galsavex.servoy.signing.utils.CertificateVerifier;
import net.galsavex.servoy.signing.utils.CypherUtil;
import net.galsavex.servoy.signing.utils.JarSigner;
import net.galsavex.servoy.signing.utils.JarUnsigner;
import net.galsavex.servoy.signing.utils.Repacker;

/**
 * The window and its controller in one: every menu listener, dialog and worker thread created in
 * the constructor reads and writes the fields of this instance.
 */
public class CodeSignerFrame extends JFrame
{
	private static final long serialVersionUID = 1L;

	private static final String VERSION = "1.3.3"; //$NON-NLS-1$

	/**
	 * Greedy and bound to one line, since the dot does not match line breaks; in a line such as "a
	 * %%x%% b %%y%%" the single match captures "x%% b %%y" rather than two names.
	 */
	private static final Pattern PERCENT = Pattern.compile("%%(.*)%%"); //$NON-NLS-1$

	/**
	 * Platform line separator used to end each line of every text the frame builds, including the
	 * log and the detail panes.
	 */
	private static final String LF = System.getProperty("line.separator"); //$NON-NLS-1$

	/**
	 * Holds this same frame so that anonymous listeners and threads, where this means the
	 * listener, can reach it for dialogs and the cursor.
	 */
	private final JFrame frame;

	private final JTree fileTree;

	private final JTextArea fileDetailsTextArea = new JTextArea();

	private final JTextArea keyStoreDetailsTextArea = new JTextArea();

	/**
	 * Keeps the checkbox selection that Run, Remove signature and the Select actions read; it is
	 * separate from the tree's own single-node selection that drives the details pane.
	 */
	private final CheckTreeManager checkTreeManager;

	private final JarTreeCellRenderer jarTreeCellRenderer;

	/**
	 * Replaced whenever the root, the ignore list or the signing key changes, because each model
	 * is built from all three; every walk through the tree asks this field for the current model.
	 */
	private FileSystemModel fileSystemModel;

	/**
	 * Final but assigned late in the constructor, after the menus; the listeners that read it can
	 * only fire once construction has finished.
	 */
	private final JLabel statusLabel;

	//preferences
	private String directory;

	/**
	 * Set only after a keystore has loaded and a certificate has been found under the chosen
	 * alias, either from preferences or from getSignature.
	 */
	private File keyStore;

	private String alias;

	/**
	 * Keystore password in plain text; it is passed to the signer as the store password and
	 * encrypted by savePreferences before being written out.
	 */
	private String password;

	/**
	 * Null until a certificate is loaded; while null, file states are graded without any
	 * comparison against a current signer.
	 */
	private PublicKey publicKey;

	private X509Certificate signCertificate;

	/**
	 * Set by setCertificateInfo from the loaded certificate; Run signs only when valid and prive
	 * are true and expired is false.
	 */
	private boolean valid = false;

	/**
	 * True when the keystore holds a private key for the alias, which signing needs; computed in
	 * setCertificateInfo.
	 */
	private boolean prive = false;

	/**
	 * Starts as true so that the first Run prompts for a certificate unless setCertificateInfo has
	 * already cleared it.
	 */
	private boolean expired = true;

	/**
	 * Records which button closed the password dialog; reset to cancel before each dialog, so
	 * closing the window or pressing Cancel counts as cancel.
	 */
	private int passWordBtn;

	/**
	 * Codebase value handed to the unsigner for each jar's manifest; "*" is also the value the
	 * Reset button restores.
	 */
	private String codebase = "*"; //$NON-NLS-1$

	/**
	 * The marker "%%jarName%%" here is turned into a null application name before unsigning, so
	 * the jar is processed without a fixed name.
	 */
	private String appName = "%%jarName%%"; //$NON-NLS-1$

	/**
	 * Application name used only for the file named exactly j2db.jar; the same marker rule as
	 * appName applies.
	 */
	private String j2dbJarName = "%%jarName%%"; //$NON-NLS-1$

	/**
	 * Comma-separated list handed to FileSystemModel with each rebuild of the tree.
	 */
	private String ignore = "drivers,server"; //$NON-NLS-1$

	/**
	 * Only read from and written back to the preferences; nothing in this window acts on it.
	 */
	private boolean headless = false;

	/**
	 * Timestamping is attempted only when this is set and tsaURL is non-empty and answers the
	 * check made at the start of Run.
	 */
	private boolean useTSA = false;

	private String tsaURL = "https://timestamp.geotrust.com/tsa"; //$NON-NLS-1$

	//auto select
	private String selection;

	//default values
	private Map<String, String> defaults = new HashMap<String, String>();

	/**
	 * Builds the menus, applies the preferences, builds the tree and panes, shows the window and
	 * then runs any saved auto-selection. The order matters: setPreferences must run before the
	 * first FileSystemModel is made, because the model takes ignore and publicKey from it, and the
	 * certificate panel and auto-selection need the tree to exist.
	 */
	public CodeSignerFrame(String dir, Map<String, String> preferences)
	{
		super("Servoy Stuff - Code Signing Utility"); //$NON-NLS-1$

		// Fallback values for the Reset button in the Preferences dialog; they match the field
		// initialisers above.
		defaults.put("codebase", "*"); //$NON-NLS-1$ //$NON-NLS-2$
		defaults.put("appName", "%%jarName%%"); //$NON-NLS-1$ //$NON-NLS-2$
		defaults.put("j2dbJarName", "%%jarName%%"); //$NON-NLS-1$ //$NON-NLS-2$
		defaults.put("ignore", "drivers,server"); //$NON-NLS-1$ //$NON-NLS-2$
		defaults.put("tsaURL", "https://timestamp.geotrust.com/tsa"); //$NON-NLS-1$ //$NON-NLS-2$

		// The platform's menu shortcut modifier, so each accelerator below uses the usual key for
		// the system the window runs on.
		int keyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		this.directory = dir;
		this.frame = this;

		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu("File"); //$NON-NLS-1$
		menu.setMnemonic(KeyEvent.VK_F);
		menuBar.add(menu);
		JMenuItem menuItem = new JMenuItem("Open Certificate..."); //$NON-NLS-1$
		menuItem.setMnemonic(KeyEvent.VK_O);
		KeyStroke ctrlStroke = KeyStroke.getKeyStroke(KeyEvent.VK_O, keyMask);
		menuItem.setAccelerator(ctrlStroke);
		// Runs on the event thread, so getSignature shows its dialogs directly and the tree is
		// repainted once it returns.
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				statusLabel.setText(""); //$NON-NLS-1$
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				getSignature(frame);

				fileTree.revalidate();
				fileTree.repaint();

				frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		});
		menu.add(menuItem);
		menuItem = new JMenuItem("Change root..."); //$NON-NLS-1$
		menuItem.setMnemonic(KeyEvent.VK_R);
		ctrlStroke = KeyStroke.getKeyStroke(KeyEvent.VK_R, keyMask);
		menuItem.setAccelerator(ctrlStroke);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				statusLabel.setText(""); //$NON-NLS-1$
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				fileDetailsTextArea.setText(""); //$NON-NLS-1$
				// Opens at the current root; on approval the tree is rebuilt for the new directory
				// with the current ignore list and key, and the new path becomes the saved
				// directory.
				JFileChooser chooser = new JFileChooser(directory);
				chooser.setDialogTitle("Select a root directory (usually Servoy/appplication_server):"); //$NON-NLS-1$
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int returnVal = chooser.showOpenDialog(frame);
				if (returnVal == JFileChooser.APPROVE_OPTION)
				{
					File root = chooser.getSelectedFile();
					// A chosen entry that is not a directory leaves the tree, model and saved
					// directory unchanged.
					if (root.isDirectory())
					{
						fileSystemModel = new FileSystemModel(root, ignore, publicKey);
						directory = root.getAbsolutePath();
						fileTree.setModel(fileSystemModel);
						fileTree.revalidate();
						fileTree.repaint();
					}
				}
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		});
		menu.add(menuItem);
		menu.addSeparator();
		menuItem = new JMenuItem("Run"); //$NON-NLS-1$
		menuItem.setMnemonic(KeyEvent.VK_G);
		ctrlStroke = KeyStroke.getKeyStroke(KeyEvent.VK_G, keyMask);
		menuItem.setAccelerator(ctrlStroke);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// Signing runs on its own thread so the event thread stays free to repaint the log
				// pane and status line while jars are processed.
				new Thread()
				{
					@Override
					public void run()
					{
						statusLabel.setText(""); //$NON-NLS-1$
						frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						// Reads the checked paths, not the tree's highlighted node; a checked
						// directory stands for all the files beneath it.
						TreePath[] paths = checkTreeManager.getSelectionModel().getSelectionPaths();

						if (paths != null && paths.length != 0)
						{
							// A missing, invalid or expired certificate prompts for a keystore
							// first. If that prompt is cancelled with no key loaded, nothing
							// happens at all; if a key was already loaded, the error dialogs below
							// explain why nothing is signed.
							if (publicKey == null || !valid || expired) getSignature(frame);

							if (publicKey != null)
							{
								if (valid && prive && !expired)
								{
									// From here on everything written to System.err, including
									// stack traces from signFile, collects in baos, which
									// updateInfos shows and the end of the run writes to the log
									// file.
									OutputStream baos = new ByteArrayOutputStream();
									PrintStream ps = new PrintStream(baos);
									System.setErr(ps);

									//disable undesired messages
									OutputStream outos = new ByteArrayOutputStream();
									System.setOut(new PrintStream(outos));

									// rootLength lets signFile cut the root prefix from absolute
									// paths: with a root of "/srv/app" (8 chars),
									// "/srv/app/lib/a.jar" is shown as "/lib/a.jar".
									File root = (File)fileSystemModel.getRoot();
									String pathToRemove = root.getAbsolutePath();
									int rootLength = pathToRemove.length();

									long start = System.currentTimeMillis();
									System.err.println(MessageFormat.format("Signing process started on {0,date,dd MMM yyyy 'at' HH:mm:ss}", new Date())); //$NON-NLS-1$
									System.err.println();

									//do we enable timestamping ?
									boolean withTSA = false;
									// The TSA address is probed once per run; if it does not
									// respond, the whole run signs without timestamps instead of
									// failing jar by jar.
									if (useTSA && CertUtils.isNotEmpty(tsaURL))
									{
										if (CertUtils.checkTsaURL(tsaURL))
										{
											withTSA = true;
										}
										else
										{
											System.err
												.println("The tsa URL " + tsaURL + " is not responding, all jars will be signed without timestamp."); //$NON-NLS-1$ //$NON-NLS-2$
											System.err.println();
										}
									}

									//and now sign the files
									StringBuffer buffer = new StringBuffer();
									// Header of the log: keystore, alias, signer subject, validity
									// period and the manifest values this run applies.
									buffer.append("KeyStore: " + keyStore.getName() + LF); //$NON-NLS-1$
									buffer.append("Alias: " + alias + LF); //$NON-NLS-1$
									// Recomputed only for the log header; the checks that allowed
									// this run to start have already passed.
									expired = !CertUtils.checkValidity(signCertificate);
									//display the subject fields of the signature
									String allFields = signCertificate.getSubjectX500Principal().getName();
									// Splits the subject name into one line per field, so
									// "CN=Dev,O=Acme" becomes the two lines "CN=Dev" and "O=Acme".
									String[] infos = allFields.split(","); //$NON-NLS-1$
									buffer.append("Signature:" + LF); //$NON-NLS-1$
									for (int i = 0; i < infos.length; i++)
									{
										buffer.append("\t" + infos[i].trim() + LF); //$NON-NLS-1$
									}
									Date before = signCertificate.getNotBefore();
									Date after = signCertificate.getNotAfter();
									String validity = MessageFormat
										.format("Valid from {0,date,dd MMM yyyy HH:mm:ss} to {1,date,dd MMM yyyy HH:mm:ss}" + LF, before, after); //$NON-NLS-1$
									buffer.append(validity);
									buffer.append("Manifest Attributes:" + LF); //$NON-NLS-1$
									buffer.append("\tPermissions: all-permissions" + LF); //$NON-NLS-1$
									buffer.append("\tCodebase: " + codebase + LF); //$NON-NLS-1$
									buffer.append("\tApplication-Name: " + appName + LF); //$NON-NLS-1$
									buffer.append("\tj2db.jar Name: " + j2dbJarName); //$NON-NLS-1$
									System.err.println(buffer.toString());

									// The count is passed into each signFile call and returned
									// updated, so recursion into directories adds to the same
									// total.
									int errors = 0;
									// Jars are processed in the order TreePathComparator gives,
									// not in the order the paths were checked; the copy leaves the
									// selection model's array untouched.
									List<TreePath> sortedPaths = new ArrayList<TreePath>(Arrays.asList(paths));
									Collections.sort(sortedPaths, new TreePathComparator());

									for (int i = 0; i < sortedPaths.size(); i++)
									{
										TreePath path = sortedPaths.get(i);
										errors = signFile(baos, rootLength, path, errors, withTSA);
									}

									System.err.println();
									System.err.println("Total process time: " + (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
									// Posts the full log to the details pane once more so it ends
									// with the total time.
									updateInfos(baos);
									String text = ""; //$NON-NLS-1$
									// The status line stays empty on success; two failed jars give
									// " 2 errors - check the log!".
									if (errors > 0) text = " " + errors + " errors - check the log!"; //$NON-NLS-1$ //$NON-NLS-2$
									statusLabel.setText(text);
									fileTree.revalidate();
									fileTree.repaint();
									try
									{
										// The log lands in the working directory under the simple
										// class name of CodeSigner plus "-log.txt", replacing the
										// previous log; write failures are ignored.
										String name = CodeSigner.class.getSimpleName();
										FileWriter writer = new FileWriter(name + "-log.txt"); //$NON-NLS-1$
										CertUtils.sink(new StringReader(baos.toString()), writer);
									}
									catch (IOException i)
									{
									}
								}
								else
								{
									// Only the first failing check is reported, in the order
									// invalid, not private, expired.
									if (!valid)
									{
										JOptionPane.showMessageDialog(frame, "Invalid certificate!", "Error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
									}
									else if (!prive)
									{
										JOptionPane.showMessageDialog(frame, "Certificate not private!", "Error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
									}
									else if (expired)
									{
										JOptionPane.showMessageDialog(frame, "Expired certificate!", "Error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
									}
								}
							}
						}
						else
						{
							// Shown when no node is checked in the tree.
							JOptionPane.showMessageDialog(frame, "Nothing selected!", "Error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
						}
						frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				}.start();
			}
		});
		menu.add(menuItem);

		menu.addSeparator();
		// Strips signatures without needing a loaded certificate, so no keystore prompt appears.
		menuItem = new JMenuItem("Remove signature"); //$NON-NLS-1$
		menuItem.setMnemonic(KeyEvent.VK_J);
		ctrlStroke = KeyStroke.getKeyStroke(KeyEvent.VK_J, keyMask);
		menuItem.setAccelerator(ctrlStroke);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				new Thread()
				{
					@Override
					public void run()
					{
						statusLabel.setText(""); //$NON-NLS-1$
						frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						TreePath[] paths = checkTreeManager.getSelectionModel().getSelectionPaths();

						if (paths != null && paths.length != 0)
						{
							// Same log capture as in Run: System.err goes to baos, which feeds the
							// details pane and the log file.
							OutputStream baos = new ByteArrayOutputStream();
							PrintStream ps = new PrintStream(baos);
							System.setErr(ps);

							//disable undesired messages
							OutputStream outos = new ByteArrayOutputStream();
							System.setOut(new PrintStream(outos));

							File root = (File)fileSystemModel.getRoot();
							String pathToRemove = root.getAbsolutePath();
							int rootLength = pathToRemove.length();

							long start = System.currentTimeMillis();
							System.err.println(MessageFormat.format("Removing certificates started on {0,date,dd MMM yyyy 'at' HH:mm:ss}", new Date())); //$NON-NLS-1$
							System.err.println();

							int errors = 0;
							// Unlike Run, the checked paths are processed in the order the
							// selection model returns them.
							for (int i = 0; i < paths.length; i++)
							{
								TreePath path = paths[i];
								errors = unsignFile(baos, rootLength, path, errors);
							}

							System.err.println();
							System.err.println("Total process time: " + (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
							updateInfos(baos);
							String text = ""; //$NON-NLS-1$
							if (errors > 0) text = " " + errors + " errors - check the log!"; //$NON-NLS-1$ //$NON-NLS-2$
							statusLabel.setText(text);

							fileTree.revalidate();
							fileTree.repaint();
							try
							{
								String name = CodeSigner.class.getSimpleName();
								FileWriter writer = new FileWriter(name + "-log.txt"); //$NON-NLS-1$
								CertUtils.sink(new StringReader(baos.toString()), writer);
							}
							catch (IOException i)
							{
							}
						}
						else
						{
							JOptionPane.showMessageDialog(frame, "Nothing selected!", "Error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
						}
						frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				}.start();
			}
		});
		menu.add(menuItem);

		menu.addSeparator();
		menuItem = new JMenuItem("Preferences..."); //$NON-NLS-1$
		menuItem.setMnemonic(KeyEvent.VK_P);
		ctrlStroke = KeyStroke.getKeyStroke(KeyEvent.VK_P, keyMask);
		menuItem.setAccelerator(ctrlStroke);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				statusLabel.setText(""); //$NON-NLS-1$

				// Modal, so setVisible at the end blocks until OK, Cancel or Escape disposes the
				// dialog; edits touch the fields only when OK is pressed.
				final JDialog dialog = new JDialog(frame);
				dialog.setModal(true);
				dialog.setTitle("Preferences"); //$NON-NLS-1$
				JPanel panel = new JPanel();
				final JButton btnOK = new JButton("OK");
				JPanel fieldPanel = new JPanel();

				// Seven rows of label and input pairs, matching the seven settings added below.
				fieldPanel.setLayout(new GridLayout(7, 2, 5, 3));
				JLabel label = new JLabel("Codebase:"); //$NON-NLS-1$
				fieldPanel.add(label);
				final JTextField ctf = new JTextField(codebase);
				// Pressing Enter in a text field acts as a click on OK, as in the other fields
				// below.
				ctf.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						btnOK.doClick();
					}
				});
				ctf.setPreferredSize(new Dimension(160, 20));
				ctf.requestFocusInWindow();
				ctf.setSelectionStart(0);
				// Pre-selects the whole value so typing replaces it; a null value gives an empty
				// selection.
				int end = (codebase != null) ? codebase.length() : 0;
				ctf.setSelectionEnd(end);

				fieldPanel.add(ctf);

				label = new JLabel("Appname:"); //$NON-NLS-1$
				fieldPanel.add(label);
				final JTextField atf = new JTextField(appName);
				atf.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						btnOK.doClick();
					}
				});
				atf.setPreferredSize(new Dimension(160, 20));
				atf.setSelectionStart(0);
				end = (appName != null) ? appName.length() : 0;
				atf.setSelectionEnd(end);
				fieldPanel.add(atf);

				label = new JLabel("j2db.jar Name:"); //$NON-NLS-1$
				fieldPanel.add(label);
				final JTextField jtf = new JTextField(j2dbJarName);
				jtf.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						btnOK.doClick();
					}
				});
				jtf.setPreferredSize(new Dimension(160, 20));
				jtf.setSelectionStart(0);
				end = (j2dbJarName != null) ? j2dbJarName.length() : 0;
				jtf.setSelectionEnd(end);
				fieldPanel.add(jtf);

				label = new JLabel("Ignore:"); //$NON-NLS-1$
				fieldPanel.add(label);
				final JTextField itf = new JTextField(ignore);
				itf.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						btnOK.doClick();
					}
				});
				itf.setPreferredSize(new Dimension(160, 20));
				itf.setSelectionStart(0);
				end = (ignore != null) ? ignore.length() : 0;
				itf.setSelectionEnd(end);
				fieldPanel.add(itf);

				label = new JLabel("Auto select:"); //$NON-NLS-1$
				fieldPanel.add(label);
				// The index order of these entries is what the checks below rely on; a saved
				// selection that matches none of them, or none at all, leaves the empty first
				// entry chosen.
				String[] sels = new String[] { "", "invalid", "self-signed", "different", "all" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				final JComboBox box = new JComboBox(sels);
				box.setSelectedIndex(0);
				if ("invalid".equalsIgnoreCase(selection)) //$NON-NLS-1$
				{
					box.setSelectedIndex(1);
				}
				else if ("self-signed".equalsIgnoreCase(selection)) //$NON-NLS-1$
				{
					box.setSelectedIndex(2);
				}
				else if ("different".equalsIgnoreCase(selection)) //$NON-NLS-1$
				{
					box.setSelectedIndex(3);
				}
				else if ("all".equalsIgnoreCase(selection)) //$NON-NLS-1$
				{
					box.setSelectedIndex(4);
				}
				fieldPanel.add(box);

				label = new JLabel("Use Timestamp:"); //$NON-NLS-1$
				fieldPanel.add(label);
				final JCheckBox tsCheck = new JCheckBox();
				tsCheck.setSelected(useTSA);
				fieldPanel.add(tsCheck);

				label = new JLabel("TSA URL:"); //$NON-NLS-1$
				fieldPanel.add(label);
				final JTextField tsf = new JTextField(tsaURL);
				tsf.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						btnOK.doClick();
					}
				});
				tsf.setPreferredSize(new Dimension(160, 20));
				tsf.setSelectionStart(0);
				end = (tsaURL != null) ? tsaURL.length() : 0;
				tsf.setSelectionEnd(end);
				fieldPanel.add(tsf);

				JPanel btnPanel = new JPanel();

				// Copies every field back into the frame. The tree is rebuilt only when the ignore
				// text changes, compared without case, so "drivers,server" to "Drivers,Server"
				// counts as no change and keeps the current model.
				btnOK.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						codebase = ctf.getText();
						appName = atf.getText();
						j2dbJarName = jtf.getText();
						tsaURL = tsf.getText();
						useTSA = tsCheck.isSelected();

						String mustIgnore = itf.getText();
						if (mustIgnore != null && !mustIgnore.equalsIgnoreCase(ignore))
						{
							ignore = mustIgnore;
							// The check manager must follow the new model, or the checked paths
							// would refer to the tree that was just replaced.
							fileSystemModel = new FileSystemModel((File)fileSystemModel.getRoot(), ignore, publicKey);
							fileTree.setModel(fileSystemModel);
							checkTreeManager.updateSelectionModel();

							fileTree.revalidate();
							fileTree.repaint();
						}

						// Stored as the entry's text, the empty string for no auto-selection; it
						// is applied only by the constructor, so a new choice takes effect at the
						// next start.
						selection = box.getSelectedItem().toString();

						dialog.dispose();
					}
				});
				btnPanel.add(btnOK);

				JButton btnReset = new JButton("Reset");
				// Fills the inputs with the defaults and ticks the timestamp box; nothing is
				// stored until OK is pressed.
				btnReset.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent event)
					{
						ctf.setText(defaults.get("codebase")); //$NON-NLS-1$
						atf.setText(defaults.get("appName")); //$NON-NLS-1$
						jtf.setText(defaults.get("j2dbJarName")); //$NON-NLS-1$
						tsf.setText(defaults.get("tsaURL")); //$NON-NLS-1$
						itf.setText(defaults.get("ignore")); //$NON-NLS-1$
						tsCheck.setSelected(true);
						box.setSelectedIndex(0);
					}
				});
				btnPanel.add(btnReset);

				// Discards every edit, since the fields are only written by the OK listener.
				JButton btnCancel = new JButton("Cancel");
				btnCancel.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						dialog.dispose();
					}
				});
				btnPanel.add(btnCancel);

				// Blank labels on the north, east and west sides act as padding around the field
				// grid.
				panel.setLayout(new BorderLayout());
				label = new JLabel(" "); //$NON-NLS-1$
				panel.add(label, BorderLayout.NORTH);
				label = new JLabel(" "); //$NON-NLS-1$
				label.setPreferredSize(new Dimension(20, 100));
				panel.add(label, BorderLayout.EAST);
				label = new JLabel(" "); //$NON-NLS-1$
				label.setPreferredSize(new Dimension(20, 100));
				panel.add(label, BorderLayout.WEST);
				panel.add(fieldPanel, BorderLayout.CENTER);
				panel.add(btnPanel, BorderLayout.SOUTH);

				// Escape closes the dialog without saving, the same as Cancel.
				addEscapeListener(dialog);

				dialog.getContentPane().add(panel);
				dialog.setSize(new Dimension(450, 260));
				dialog.setLocationRelativeTo(null);
				dialog.setVisible(true);
			}
		});
		menu.add(menuItem);

		menu.addSeparator();
		menuItem = new JMenuItem("Quit"); //$NON-NLS-1$
		menuItem.setMnemonic(KeyEvent.VK_Q);
		ctrlStroke = KeyStroke.getKeyStroke(KeyEvent.VK_Q, keyMask);
		menuItem.setAccelerator(ctrlStroke);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Preferences are written before exit; closing the window saves them through the
				// window listener instead.
				savePreferences();
				System.exit(0);
			}
		});
		menu.add(menuItem);

		menu = new JMenu("Edit"); //$NON-NLS-1$
		menu.setMnemonic(KeyEvent.VK_E);
		menuBar.add(menu);
		menuItem = new JMenuItem("Expand All"); //$NON-NLS-1$
		menuItem.setMnemonic(KeyEvent.VK_EQUALS);
		ctrlStroke = KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, keyMask);
		menuItem.setAccelerator(ctrlStroke);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// getRowCount is read again on each pass, so rows revealed by expanding a node are
				// reached later in the same loop and the whole tree ends up expanded.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						statusLabel.setText(""); //$NON-NLS-1$
						frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						for (int i = 0; i < fileTree.getRowCount(); i++)
						{
							fileTree.expandRow(i);
						}
						frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				});
			}
		});
		menu.add(menuItem);
		menuItem = new JMenuItem("Collapse All"); //$NON-NLS-1$
		menuItem.setMnemonic(KeyEvent.VK_MINUS);
		ctrlStroke = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, keyMask);
		menuItem.setAccelerator(ctrlStroke);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				statusLabel.setText(""); //$NON-NLS-1$
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// Starts at row 1 so the root row stays open; after collapsing a row, the rows
				// below it shift up, so the loop moves through the root's children in turn.
				for (int i = 1; i < fileTree.getRowCount(); i++)
				{
					fileTree.collapseRow(i);
				}
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		});
		menu.add(menuItem);
		menu.addSeparator();
		menuItem = new JMenuItem("Select All"); //$NON-NLS-1$
		menuItem.setMnemonic(KeyEvent.VK_L);
		ctrlStroke = KeyStroke.getKeyStroke(KeyEvent.VK_L, keyMask);
		menuItem.setAccelerator(ctrlStroke);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				selectAll();
			}
		});
		menu.add(menuItem);
		menuItem = new JMenuItem("Select None"); //$NON-NLS-1$
		menuItem.setMnemonic(KeyEvent.VK_N);
		ctrlStroke = KeyStroke.getKeyStroke(KeyEvent.VK_N, keyMask);
		menuItem.setAccelerator(ctrlStroke);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				statusLabel.setText(""); //$NON-NLS-1$
				// Clears the checkboxes only; the highlighted node and its details stay as they
				// are.
				checkTreeManager.getSelectionModel().clearSelection();
			}
		});
		menu.add(menuItem);

		menu.addSeparator();
		menuItem = new JMenuItem("Select Invalid"); //$NON-NLS-1$
		menuItem.setMnemonic(KeyEvent.VK_I);
		ctrlStroke = KeyStroke.getKeyStroke(KeyEvent.VK_I, keyMask);
		menuItem.setAccelerator(ctrlStroke);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				selectInvalid();
			}
		});
		menu.add(menuItem);
		menuItem = new JMenuItem("Select Self-signed"); //$NON-NLS-1$
		menuItem.setMnemonic(KeyEvent.VK_S);
		ctrlStroke = KeyStroke.getKeyStroke(KeyEvent.VK_S, keyMask);
		menuItem.setAccelerator(ctrlStroke);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				selectSelfSigned();
			}
		});
		menu.add(menuItem);
		menuItem = new JMenuItem("Select Different"); //$NON-NLS-1$
		menuItem.setMnemonic(KeyEvent.VK_D);
		ctrlStroke = KeyStroke.getKeyStroke(KeyEvent.VK_D, keyMask);
		menuItem.setAccelerator(ctrlStroke);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				selectDifferent();
			}
		});
		menu.add(menuItem);

		menu = new JMenu("Help"); //$NON-NLS-1$
		menu.setMnemonic(KeyEvent.VK_H);
		menuBar.add(menu);

		// Non-modal, so the manual can stay open beside the main window.
		menuItem = new JMenuItem("Manual..."); //$NON-NLS-1$
		menuItem.setMnemonic(KeyEvent.VK_M);
		ctrlStroke = KeyStroke.getKeyStroke(KeyEvent.VK_M, keyMask);
		menuItem.setAccelerator(ctrlStroke);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				statusLabel.setText(""); //$NON-NLS-1$
				final JDialog dialog = new JDialog(frame);
				dialog.setTitle("Servoy Stuff - Code Signing Utility - Manual");
				dialog.setModal(false);

				JTextPane htmlPanel = new JTextPane();
				htmlPanel.setContentType("text/html"); //$NON-NLS-1$
				htmlPanel.setEditable(false);
				htmlPanel.setMargin(new Insets(5, 5, 5, 5));

				try
				{
					// Looked up relative to this class's package; when the resource is missing the
					// dialog opens with an empty pane.
					InputStream stream = this.getClass().getResourceAsStream("res/manual.html"); //$NON-NLS-1$
					if (stream != null)
					{
						StringBuffer buffer = new StringBuffer();
						BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
						String line = ""; //$NON-NLS-1$
						while ((line = reader.readLine()) != null)
						{
							buffer.append(line + LF);
						}

						String s = buffer.toString();
						// Each %%name%% marker other than %%jarName%% is replaced with the URL of
						// the classpath resource of that name, letting the page point at resources
						// shipped beside the class.
						if (s.contains("%%")) //$NON-NLS-1$
						{
							Matcher matcher = PERCENT.matcher(s);
							while (matcher.find())
							{
								// The pattern has one group, so this inner loop runs once per
								// match.
								int groupSize = matcher.groupCount();
								for (int i = 1; i <= groupSize; i++)
								{
									String what = matcher.group(i);
									if (!"jarName".equalsIgnoreCase(what)) //$NON-NLS-1$
									{
										// Any failure here, such as a resource that cannot be
										// found, ends the whole try block silently, leaving the
										// pane empty since setText has not yet run.
										URL url = CodeSignerFrame.class.getResource(what);
										s = s.replace("%%" + what + "%%", url.toString()); //$NON-NLS-1$ //$NON-NLS-2$
									}
								}
							}
						}
						// Keeps the view at the top of the page after the text is set instead of
						// following the caret.
						DefaultCaret caret = (DefaultCaret)htmlPanel.getCaret();
						caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
						htmlPanel.setText(s);
					}
				}
				catch (Exception ex)
				{
				}

				htmlPanel.setPreferredSize(new Dimension(600, 450));
				JScrollPane scrollPane = new JScrollPane(htmlPanel);

				addEscapeListener(dialog);

				dialog.getContentPane().add(scrollPane);
				dialog.pack();
				dialog.setLocationRelativeTo(null);
				dialog.setVisible(true);
			}
		});
		menu.add(menuItem);
		menu.addSeparator();

		// Shows the tool version together with the running Java version and CPU architecture.
		menuItem = new JMenuItem("Version..."); //$NON-NLS-1$
		menuItem.setMnemonic(KeyEvent.VK_W);
		ctrlStroke = KeyStroke.getKeyStroke(KeyEvent.VK_W, keyMask);
		menuItem.setAccelerator(ctrlStroke);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				statusLabel.setText(""); //$NON-NLS-1$
				String javaVersion = System.getProperty("java.version"); //$NON-NLS-1$
				String arch = System.getProperty("os.arch"); //$NON-NLS-1$
				JOptionPane.showMessageDialog(frame, "Servoy Stuff - Code Signing Utility\nVersion: " + VERSION + "\nJava: " + javaVersion + " (" + arch +
					")", //$NON-NLS-1$ //$NON-NLS-2$
					"About", //$NON-NLS-1$
					JOptionPane.INFORMATION_MESSAGE);
			}
		});
		menu.add(menuItem);

		this.setJMenuBar(menuBar);

		fileDetailsTextArea.setEditable(false);
		fileDetailsTextArea.setWrapStyleWord(true);

		DefaultCaret caret = (DefaultCaret)keyStoreDetailsTextArea.getCaret();
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

		keyStoreDetailsTextArea.setText("No Certificate selected."); //$NON-NLS-1$
		keyStoreDetailsTextArea.setEditable(false);
		keyStoreDetailsTextArea.setWrapStyleWord(true);
		// The keystore pane ends with NEVER_UPDATE, so replacing its text does not scroll the view
		// to follow the caret.
		caret = (DefaultCaret)keyStoreDetailsTextArea.getCaret();
		caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);

		//from preferences
		setPreferences(preferences);

		// directory comes from the constructor argument; the root must be a readable directory for
		// the tree to show any files.
		fileSystemModel = new FileSystemModel(new File(directory), ignore, publicKey);
		fileTree = new JTree(fileSystemModel);
		fileTree.setMinimumSize(new Dimension(120, 200));
		fileTree.setEditable(false);
		// Selecting a node reads that jar on the event thread and also refreshes its stored state,
		// which the Select actions later rely on.
		fileTree.addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent event)
			{
				TreeFile file = (TreeFile)fileTree.getLastSelectedPathComponent();
				fileDetailsTextArea.setText(getFileDetails(file));
			}
		});

		jarTreeCellRenderer = new JarTreeCellRenderer();
		fileTree.setCellRenderer(jarTreeCellRenderer);

		// Attaches the checkbox behaviour and its own selection model to the tree; replacing the
		// tree model later requires updateSelectionModel on this manager.
		checkTreeManager = new CheckTreeManager(fileTree);

		JPanel keyPanel = new JPanel();
		keyPanel.setLayout(new BorderLayout());
		JLabel label = new JLabel(" Certificate information"); //$NON-NLS-1$
		keyPanel.add(label, BorderLayout.NORTH);
		keyPanel.add(new JScrollPane(keyStoreDetailsTextArea), BorderLayout.CENTER);

		JPanel filePanel = new JPanel();
		filePanel.setLayout(new BorderLayout());
		label = new JLabel(" Jar information"); //$NON-NLS-1$
		filePanel.add(label, BorderLayout.NORTH);
		filePanel.add(new JScrollPane(fileDetailsTextArea), BorderLayout.CENTER);

		JSplitPane textPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, keyPanel, filePanel);

		// Tree on the left; certificate details above jar details on the right.
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, new JScrollPane(fileTree), textPane);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(splitPane, BorderLayout.CENTER);

		JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new BorderLayout());
		// Given a wide preferred width so long processing messages are not cut short.
		statusLabel = new JLabel(" "); //$NON-NLS-1$
		statusLabel.setPreferredSize(new Dimension(920, 16));
		statusPanel.add(statusLabel, BorderLayout.CENTER);
		mainPanel.add(statusPanel, BorderLayout.SOUTH);

		getContentPane().add(mainPanel);

		// Saves preferences on the way out; EXIT_ON_CLOSE below then ends the process.
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				savePreferences();
				super.windowClosing(e);
			}
		});

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(920, 600);
		setLocationRelativeTo(null);
		setVisible(true);
		// Proportional divider positions only take effect once the panes have a size, hence after
		// setVisible.
		splitPane.setDividerLocation(0.33);
		textPane.setDividerLocation(0.5);

		// Fills the certificate pane and the valid, prive and expired flags when setPreferences
		// managed to load a certificate.
		if (publicKey != null) setCertificateInfo();

		//execute autoselect
		if ("invalid".equalsIgnoreCase(selection)) //$NON-NLS-1$
		{
			selectInvalid();
		}
		else if ("self-signed".equalsIgnoreCase(selection)) //$NON-NLS-1$
		{
			selectSelfSigned();
		}
		else if ("different".equalsIgnoreCase(selection)) //$NON-NLS-1$
		{
			// Skipped when no key is loaded, so start-up never opens the keystore prompt that
			// selectDifferent would show.
			if (publicKey != null) selectDifferent();
		}
		else if ("all".equalsIgnoreCase(selection)) //$NON-NLS-1$
		{
			selectAll();
		}
	}

	/**
	 * Writes the current settings through CodeSigner.savePreferences using the same keys
	 * setPreferences reads, including the lower-case "appname".
	 */
	private void savePreferences()
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("codebase", this.codebase); //$NON-NLS-1$
		map.put("appname", this.appName); //$NON-NLS-1$
		map.put("j2dbJarName", this.j2dbJarName); //$NON-NLS-1$
		map.put("ignore", this.ignore); //$NON-NLS-1$

		// Keystore, password and alias are written only when a keystore has been loaded; the
		// password is encrypted first.
		if (this.keyStore != null)
		{
			String keyPath = getRelativePathFor(this.keyStore);
			map.put("keystore", keyPath); //$NON-NLS-1$

			if (this.password != null)
			{
				String keypass = CypherUtil.getInstance().encrypt(this.password);
				map.put("keypass", keypass); //$NON-NLS-1$
			}

			map.put("alias", this.alias); //$NON-NLS-1$
		}

		// May be null when no auto-selection was ever set.
		map.put("selection", this.selection); //invalid,self-signed,different,all //$NON-NLS-1$

		map.put("useTimestamp", this.useTSA ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The TSA address is saved only while timestamping is enabled, so turning it off drops a
		// custom address from the saved settings.
		if (this.useTSA)
		{
			map.put("tsaURL", this.tsaURL); //$NON-NLS-1$
		}

		map.put("headless", this.headless ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		CodeSigner.savePreferences(map);
	}

	/**
	 * Returns the keystore path relative to the working directory when the file lies below it,
	 * with forward slashes, and the absolute path otherwise.
	 */
	private String getRelativePathFor(File ks)
	{
		// new File("") resolves to the process's working directory.
		File root = new File(new File("").getAbsolutePath()); //$NON-NLS-1$
		if (CertUtils.checkParentFile(ks, root))
		{
			String rootPath = root.getAbsolutePath();
			String ksPath = ks.getAbsolutePath();
			// The extra 1 drops the separator: with a root of "C:\tools" and a keystore at
			// "C:\tools\keys\my.jks", the result is "keys/my.jks".
			ksPath = ksPath.substring(rootPath.length() + 1);
			return ksPath.replace('\\', '/');
		}
		return ks.getAbsolutePath();
	}

	/**
	 * Each value is trimmed; keys absent from the map leave the field initialisers in place.
	 */
	private void setPreferences(Map<String, String> preferences)
	{
		String tmp = preferences.get("codebase"); //$NON-NLS-1$
		if (tmp != null) this.codebase = tmp.trim();
		tmp = preferences.get("appname"); //$NON-NLS-1$
		if (tmp != null) this.appName = tmp.trim();
		tmp = preferences.get("j2dbJarName"); //$NON-NLS-1$
		if (tmp != null) this.j2dbJarName = tmp.trim();
		tmp = preferences.get("ignore"); //$NON-NLS-1$
		if (tmp != null) this.ignore = tmp.trim();

		// Read as stored, without any decoding here.
		tmp = preferences.get("keypass"); //$NON-NLS-1$
		if (tmp != null) this.password = tmp.trim();

		tmp = preferences.get("alias"); //$NON-NLS-1$
		if (tmp != null) this.alias = tmp.trim();

		// A certificate is loaded only when keystore, password and alias are all present and the
		// alias is found; any failure leaves no key loaded and the tree graded without a current
		// signer.
		tmp = preferences.get("keystore"); //$NON-NLS-1$
		if (tmp != null && password != null && alias != null)
		{
			try
			{
				String keyStorePath = tmp.trim();
				// Returns certificates keyed by alias, the same form getSignature uses.
				Map<String, X509Certificate> certs = CertUtils.readKeyStoreCertificates(keyStorePath, this.password);
				if (certs != null)
				{
					X509Certificate cert = certs.get(this.alias);
					if (cert != null)
					{
						this.signCertificate = cert;
						this.publicKey = cert.getPublicKey();
						this.keyStore = new File(keyStorePath);
					}
				}
			}
			catch (Exception ex)
			{

			}
		}

		tmp = preferences.get("selection"); //$NON-NLS-1$
		if (tmp != null)
		{
			// Lower-cased so the case-insensitive comparisons in the constructor and the
			// Preferences dialog match it.
			tmp = tmp.trim().toLowerCase();
			this.selection = tmp;
		}

		// getBoolean is given null when the key is absent.
		this.useTSA = CertUtils.getBoolean(preferences.get("useTimestamp")); //$NON-NLS-1$

		tmp = preferences.get("tsaURL"); //$NON-NLS-1$
		if (tmp != null)
		{
			// The address is lower-cased as well as trimmed before it is used.
			tmp = tmp.trim().toLowerCase();
			this.tsaURL = tmp;
		}

		this.headless = CertUtils.getBoolean(preferences.get("headless")); //$NON-NLS-1$
	}

	/**
	 * Asks for a keystore file, its password and, when the store holds several certificates, an
	 * alias. The fields change only once a certificate has been found; any exception puts its
	 * stack trace into the certificate pane.
	 */
	private void getSignature(JFrame frame)
	{
		try
		{
			JFileChooser chooser = new JFileChooser(directory);
			chooser.setDialogTitle("First, locate a Keystore file:"); //$NON-NLS-1$
			int returnVal = chooser.showOpenDialog(frame);
			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				// kept apart from the fields until the keystore loads, so a failed choice leaves the loaded certificate in use
				File keyStore = chooser.getSelectedFile();
				// Echoes '*' for each character typed.
				JPasswordField pf = new JPasswordField();
				pf.setEchoChar('*');

				final JButton okBtn = new JButton("OK");
				// Option components are placed in the pane as they are and do nothing when
				// clicked, so this button closes the dialog itself by setting the enclosing option
				// pane's value.
				okBtn.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						passWordBtn = JOptionPane.OK_OPTION;
						JOptionPane pane = getOptionPane((Component)e.getSource());
						pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
					}
				});

				// Enter in the password field clicks OK.
				pf.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent event)
					{
						okBtn.doClick();
					}
				});

				// Queued so focus moves into the field once the dialog is on screen, while the
				// modal dialog processes events.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						pf.requestFocus();
					}
				});

				//only the OK button marks the dialog as confirmed
				passWordBtn = JOptionPane.CANCEL_OPTION;
				// The password field is also given as the initial value, so it is the component
				// that first receives focus.
				JOptionPane.showOptionDialog(this, pf, "Enter the Keystore password", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null,
					new Object[] { okBtn, "Cancel" }, pf);

				if (passWordBtn == JOptionPane.OK_OPTION)
				{
					String password = new String(pf.getPassword());
					// An empty password, or a dialog closed any other way, ends the method with
					// nothing changed.
					if (password != null && password.length() > 0)
					{
						password = password.trim();

						// Each certificate is keyed by its alias in the keystore.
						Map<String, X509Certificate> certs = CertUtils.readKeyStoreCertificates(keyStore.getAbsolutePath(), password);

						if (certs != null && certs.size() > 0)
						{
							// With several entries the user picks from "alias: subject" strings;
							// cancelling returns null, which skips the block below.
							if (certs.size() > 1)
							{
								Collection<X509Certificate> liste = certs.values();
								List<String> stringListe = new ArrayList<String>(liste.size());
								for (String key : certs.keySet())
								{
									X509Certificate userCert = certs.get(key);
									X500Principal principal = userCert.getSubjectX500Principal();
									stringListe.add(key + ": " + principal.toString()); //$NON-NLS-1$
								}
								String[] certArray = stringListe.toArray(new String[0]);
								alias = (String)JOptionPane.showInputDialog(frame, "Choose a certificate:", "Certificate", JOptionPane.QUESTION_MESSAGE, null,
									certArray, null);
							}
							else
							{
								// With exactly one entry its alias is taken without asking.
								for (Iterator it = certs.keySet().iterator(); it.hasNext();)
								{
									String key = (String)it.next();
									alias = key;
									break;
								}
							}

							if (alias != null && !alias.isEmpty())
							{
								alias = alias.trim();
								// Cuts the subject part from a picked entry, so "mykey: CN=Dev"
								// becomes "mykey"; a bare alias has no colon and stays as it is.
								int colon = alias.indexOf(':');
								if (colon > -1)
								{
									alias = alias.substring(0, colon);
								}

								// The chosen keystore and password become current only now that a
								// certificate was found under the alias.
								this.keyStore = keyStore;
								this.password = password;
								signCertificate = certs.get(alias);
								publicKey = signCertificate.getPublicKey();

								//display infos to signature
								setCertificateInfo();

								statusLabel.setText(""); //$NON-NLS-1$
								// Rebuilds the tree so every file's state is graded against the
								// new key.
								updateTreeKey();

								fileTree.revalidate();
								fileTree.repaint();
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// The trace replaces the certificate pane's text; the current certificate fields keep
			// whatever they held before.
			Object stackTrace = getStackTrace(ex);
			keyStoreDetailsTextArea.setText(stackTrace.toString());
		}
	}

	/**
	 * Rebuilds the model off the event thread, since the new FileSystemModel is built from the
	 * root, the ignore list and the new key.
	 */
	private void updateTreeKey()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				fileSystemModel = new FileSystemModel((File)fileSystemModel.getRoot(), ignore, publicKey);
				fileTree.setModel(fileSystemModel);
				// Keeps the checkbox manager bound to the model that was just installed.
				checkTreeManager.updateSelectionModel();

				fileTree.revalidate();
				fileTree.repaint();

				frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}.start();
	}

	/**
	 * Runs on the event thread. It sets valid, prive and expired, which Run depends on, and fills
	 * the certificate panel. Called from another thread, as Run's prompt does, it waits for them.
	 */
	private void setCertificateInfo()
	{
		// Status logic: an expired certificate reads "expired", an unexpired one that fails
		// checkCertificateValidity reads "invalid", and any other, expired ones included, becomes
		// "self-signed" when self-signed. A missing private key adds " not a private key", giving
		// for example "valid not a private key".
		Runnable info = new Runnable()
		{
			public void run()
			{
				// With no keystore or certificate loaded, the flags and the pane are left as they
				// were.
				if (keyStore == null || signCertificate == null) return;

				StringBuffer buffer = new StringBuffer();

				buffer.append("KeyStore: " + keyStore.getName() + LF); //$NON-NLS-1$
				buffer.append("Alias: " + alias + LF); //$NON-NLS-1$

				//check certificate validity
				expired = !CertUtils.checkValidity(signCertificate);
				// isPrivateKey opens the keystore again with the stored password and alias.
				valid = CertUtils.checkCertificateValidity(signCertificate);
				prive = CertUtils.isPrivateKey(keyStore, password, alias);
				String status = expired ? "expired" : "valid"; //$NON-NLS-1$ //$NON-NLS-2$
				if (!expired && !valid)
				{
					status = "invalid"; //$NON-NLS-1$
				}
				else
				{
					boolean selfSigned = CertUtils.checkSelfSigned(signCertificate);
					if (selfSigned) status = "self-signed"; //$NON-NLS-1$
				}
				if (!prive) status += " not a private key"; //$NON-NLS-1$

				buffer.append("Status: "); //$NON-NLS-1$
				buffer.append(status);
				buffer.append(LF);

				//display the subject fields of the signature
				String allFields = signCertificate.getSubjectX500Principal().getName();
				String[] infos = allFields.split(","); //$NON-NLS-1$
				buffer.append("Signature:" + LF); //$NON-NLS-1$
				for (int i = 0; i < infos.length; i++)
				{
					buffer.append("\t" + infos[i].trim() + LF); //$NON-NLS-1$
				}
				Date before = signCertificate.getNotBefore();
				Date after = signCertificate.getNotAfter();
				String validity = MessageFormat
					.format("Valid from {0,date,dd MMM yyyy HH:mm:ss} to {1,date,dd MMM yyyy HH:mm:ss}" + LF, before, after); //$NON-NLS-1$
				buffer.append(validity);

				//check certificate chain
				if ("valid".equalsIgnoreCase(status)) //$NON-NLS-1$
				{
					// Reached only when the status is exactly "valid", so self-signed, expired,
					// invalid and non-private certificates get no chain check.
					buffer.append("Chain verification: "); //$NON-NLS-1$
					try
					{
						// Each certificate in the returned chain that differs from the signing one
						// is listed as an intermediate, and the issuer of the last one as the
						// root; for [leaf, intermediate] that prints the intermediate's subject,
						// then its issuer.
						List<X509Certificate> certs = CertificateVerifier.verifyChain(keyStore, password, alias);
						X509Certificate lastone = null;
						if (certs != null && certs.size() > 0)
						{
							buffer.append("OK"); //$NON-NLS-1$
							for (int i = 0; i < certs.size(); i++)
							{
								X509Certificate acert = certs.get(i);
								lastone = acert;
								if (!acert.equals(signCertificate))
								{
									buffer.append(LF);
									buffer.append("\tintermediate: "); //$NON-NLS-1$
									buffer.append(acert.getSubjectX500Principal());
								}
							}

							if (lastone != null)
							{
								buffer.append(LF);
								buffer.append("\troot: "); //$NON-NLS-1$
								buffer.append(lastone.getIssuerX500Principal());
							}
						}
					}
					catch (Throwable ex)
					{
						// Any failure, errors included, is written into the pane rather than
						// thrown.
						buffer.append("Error"); //$NON-NLS-1$
						buffer.append(LF);
						buffer.append(ex.getMessage());
					}
					buffer.append(LF);
				}

				keyStoreDetailsTextArea.setText(buffer.toString());
			}
		};
		// invokeAndWait cannot be called on the event thread itself, so there the work is queued
		// instead, and the flags change only after this method returns.
		if (SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(info);
		}
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(info);
			}
			catch (Exception ex)
			{
				// Wraps the checked exceptions of invokeAndWait, so the calling worker thread ends
				// with the unchecked exception.
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * Walks up the parent chain from the clicked button to the option pane that holds it; null if
	 * the component is not inside one.
	 */
	private JOptionPane getOptionPane(Component parent)
	{
		for (Component c = parent; c != null; c = c.getParent())
		{
			if (c instanceof JOptionPane) return (JOptionPane)c;
		}
		return null;
	}

	/**
	 * Collects the path of every non-directory node below the root, depth-first; the Select
	 * actions filter this list by each file's stored state.
	 */
	private List<TreePath> getAllPaths(FileSystemModel model)
	{
		TreeFile root = (TreeFile)model.getRoot();
		List<TreePath> list = new ArrayList<TreePath>();
		getAllPaths(model, root, new TreePath(root), list);
		return list;
	}

	private void getAllPaths(FileSystemModel model, TreeFile root, TreePath parent, List<TreePath> list)
	{
		File parentFile = model.getFile(parent);
		// Only leaves are added, so directories never appear in an auto-selection even though they
		// are walked.
		if (!parentFile.isDirectory())
		{
			list.add(parent);
		}

		// The count comes from the model, so files excluded by the ignore list are neither listed
		// nor descended into.
		int count = model.getChildCount(parentFile);
		if (count > 0)
		{
			for (int i = 0; i < count; i++)
			{
				TreeFile file = (TreeFile)model.getChild(parentFile, i);
				TreePath filePath = new TreePath(file.getPath(root));
				getAllPaths(model, root, filePath, list);
			}
		}
		else
		{
			return;
		}
	}

	/**
	 * Returns the printed stack trace for a Throwable and the argument itself for anything else.
	 */
	private Object getStackTrace(Object exception)
	{
		if (exception instanceof Throwable)
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			((Throwable)exception).printStackTrace(pw);
			return sw.toString();
		}
		return exception;
	}

	/**
	 * Builds the text for the jar details pane and, as a side effect, regrades the file and
	 * updates its stored state. Null and directories give an empty string.
	 */
	private String getFileDetails(TreeFile file)
	{
		if (file == null) return "";
		if (!file.isDirectory())
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("Name: " + file.getName() + LF); //$NON-NLS-1$

			File root = (File)fileSystemModel.getRoot();
			String pathToRemove = root.getAbsolutePath();
			String path = file.getAbsolutePath();
			// Keeps the leading separator: with a root of "/srv/app", "/srv/app/lib/a.jar" shows
			// as "/lib/a.jar".
			path = path.substring(pathToRemove.length());
			path = path.replace('\\', '/');
			buffer.append("Path: " + path + LF); //$NON-NLS-1$

			long length = file.length();
			buffer.append("Size: " + length + LF); //$NON-NLS-1$

			// Manifest attributes are read separately from the signature, so they are listed even
			// for unsigned jars.
			Map<String, String> attributes = CertUtils.readManifest(file);
			boolean invalidSignature = false;

			X509Certificate cert = null;
			// A SecurityException whose message contains "invalid", in any case, marks the
			// signature invalid; other exceptions leave cert null, which reads as not signed.
			try
			{
				//may  throw a SecurityException
				cert = CertUtils.readSignature(file.getAbsolutePath());
			}
			catch (SecurityException ex)
			{
				String error = ex.getMessage().toLowerCase();
				invalidSignature = error.contains("invalid");
			}
			catch (Exception ex)
			{
				//could be unsigned file
			}

			// The previous state is kept so the tree is only notified when the grade changes.
			STATE state = file.getState();
			STATE newState = null;

			buffer.append("Status: "); //$NON-NLS-1$
			// Precedence: an invalid signature first, then a file that cannot be renamed onto
			// itself (LOCKED), then grading with no key loaded, then signed with the current key,
			// then signed by another key, and finally not signed.
			if (invalidSignature)
			{
				newState = STATE.INVALID;
				buffer.append("invalid" + LF); //$NON-NLS-1$
			}
			else if (!file.renameTo(file))
			{
				newState = STATE.LOCKED;
				buffer.append("locked" + LF); //$NON-NLS-1$
			}
			else if (publicKey == null)
			{
				// With no key loaded, a signed jar can only reach JAR or SELFJAR, never the
				// current-certificate states.
				if (cert != null)
				{
					if (CertUtils.checkValidity(cert))
					{
						if (CertUtils.checkCertificateValidity(cert))
						{
							if (CertUtils.checkAttributes(attributes))
							{
								if (CertUtils.checkSelfSigned(cert))
								{
									newState = STATE.SELFJAR;
								}
								else
								{
									newState = STATE.JAR;
								}
							}
							else
							{
								newState = STATE.MISSING;
							}
						}
						else
						{
							newState = STATE.INVALID;
						}
					}
					else
					{
						newState = STATE.EXPIRED;
					}
				}
				else
				{
					newState = STATE.ERROR;
				}
			}
			else if (CertUtils.isIdentical(cert, publicKey))
			{
				// Same key as the current certificate: the checks run in the order dates,
				// certificate validity, manifest attributes, self-signed, giving EXPIRED, INVALID,
				// MISSING, SELFSIGNED or SIGNED.
				if (CertUtils.checkValidity(cert))
				{
					if (CertUtils.checkCertificateValidity(cert))
					{
						if (CertUtils.checkAttributes(attributes))
						{
							if (CertUtils.checkSelfSigned(cert))
							{
								newState = STATE.SELFSIGNED;
							}
							else
							{
								newState = STATE.SIGNED;
							}
						}
						else
						{
							newState = STATE.MISSING;
						}
					}
					else
					{
						newState = STATE.INVALID;
					}
				}
				else
				{
					newState = STATE.EXPIRED;
				}
			}
			else if (cert != null)
			{
				// Signed by another key: the same checks give EXPIRED, INVALID, MISSING, SELFJAR
				// or JAR.
				if (CertUtils.checkValidity(cert))
				{
					if (CertUtils.checkCertificateValidity(cert))
					{
						if (CertUtils.checkAttributes(attributes))
						{
							if (CertUtils.checkSelfSigned(cert))
							{
								newState = STATE.SELFJAR;
							}
							else
							{
								newState = STATE.JAR;
							}
						}
						else
						{
							newState = STATE.MISSING;
						}
					}
					else
					{
						newState = STATE.INVALID;
					}
				}
				else
				{
					newState = STATE.EXPIRED;
				}
			}
			else
			{
				// Covers an unsigned jar, and a key-less grading of an unsigned jar above; it is
				// shown as "not signed".
				newState = STATE.ERROR;
			}

			// Every branch above sets newState, so this switch always has a value to map to its
			// text.
			switch (newState)
			{
				case SIGNED :
					buffer.append("signed with current certificate" + LF); //$NON-NLS-1$
					break;
				case SELFSIGNED :
					buffer.append("self-signed with current certificate" + LF); //$NON-NLS-1$
					break;
				case JAR :
					buffer.append("signed" + LF); //$NON-NLS-1$
					break;
				case SELFJAR :
					buffer.append("self-signed" + LF); //$NON-NLS-1$
					break;
				case EXPIRED :
					buffer.append("expired" + LF); //$NON-NLS-1$
					break;
				case INVALID :
					buffer.append("invalid" + LF); //$NON-NLS-1$
					break;
				case MISSING :
					buffer.append("missing" + LF); //$NON-NLS-1$
					break;
				case ERROR :
					buffer.append("not signed" + LF); //$NON-NLS-1$
					break;
				case LOCKED :
					buffer.append("locked" + LF); //$NON-NLS-1$
					break;
				default :
					break;
			}

			// The model is told the path changed, with the same name, so the tree repaints the
			// node with its new state.
			if (!newState.equals(state))
			{
				file.setState(newState);
				TreePath treePath = new TreePath(file.getPath((TreeFile)fileSystemModel.getRoot()));
				fileSystemModel.valueForPathChanged(treePath, file.getName());
			}

			// Subject fields and validity are shown for the jar's own signer, which may differ
			// from the loaded certificate.
			if (cert != null)
			{
				String s = cert.getSubjectX500Principal().getName();
				if (s != null)
				{
					String[] infos = s.split(","); //$NON-NLS-1$
					buffer.append("Signature:" + LF); //$NON-NLS-1$
					for (int i = 0; i < infos.length; i++)
					{
						buffer.append("\t" + infos[i].trim() + LF); //$NON-NLS-1$
					}
				}
				Date before = cert.getNotBefore();
				Date after = cert.getNotAfter();

				String validity = MessageFormat.format("Valid from {0,date,dd MMM yyyy HH:mm:ss} to {1,date,dd MMM yyyy HH:mm:ss}" + LF, before, after); //$NON-NLS-1$
				buffer.append(validity);
			}

			if (cert != null)
			{
				// A timestamp is looked for only on signed jars.
				Date timeStamp = CertUtils.readTimestamp(file);
				if (timeStamp != null)
				{
					buffer.append("Timestamp: "); //$NON-NLS-1$
					buffer.append(MessageFormat.format("{0,date,dd MMM yyyy 'at' HH:mm:ss}", timeStamp)); //$NON-NLS-1$
					buffer.append(LF);
				}
			}

			if (attributes != null && attributes.size() > 0)
			{
				buffer.append("Manifest attributes:" + LF); //$NON-NLS-1$
				for (String key : attributes.keySet())
				{
					buffer.append("\t"); //$NON-NLS-1$
					buffer.append(key);
					buffer.append(": "); //$NON-NLS-1$
					buffer.append(attributes.get(key));
					buffer.append(LF);
				}
			}
			return buffer.toString();
		}
		return "";
	}

	/**
	 * Removes the signature from one jar, or from every file below a directory, and returns errors
	 * plus the number of failures. Progress and stack traces go to System.err, which the caller
	 * has pointed at baos.
	 */
	private int unsignFile(OutputStream baos, int rootLength, TreePath path, int errors)
	{
		TreeFile f = (TreeFile)path.getLastPathComponent();
		// A directory recurses into each child the model lists, carrying the running error count
		// through.
		if (f.isDirectory())
		{
			int count = fileSystemModel.getChildCount(path);
			TreeFile root = (TreeFile)fileSystemModel.getRoot();
			for (int i = 0; i < count; i++)
			{
				TreeFile treeFile = (TreeFile)fileSystemModel.getChild(path, i);
				TreePath p = new TreePath(treeFile.getPath(root));
				errors = unsignFile(baos, rootLength, p, errors);
			}
			return errors;
		}

		String filePath = f.getAbsolutePath();
		// Root prefix removed and separators made forward slashes, for the status line only.
		filePath = filePath.substring(rootLength).replace('\\', '/');

		try
		{
			long start = System.currentTimeMillis();
			System.err.println();
			System.err.println(f.getAbsolutePath() + " start processing"); //$NON-NLS-1$
			statusLabel.setText(" Processing " + filePath); //$NON-NLS-1$
			updateInfos(baos);

			// Read before unsigning so the log says "unsigned" only for jars that carried a
			// certificate.
			X509Certificate cert = CertUtils.getCertificate(f);

			// The %%jarName%% marker is passed on as null; unlike signFile, j2dbJarName is not
			// consulted here.
			String applicationName = appName;
			if ("%%jarName%%".equalsIgnoreCase(applicationName)) //$NON-NLS-1$
			{
				applicationName = null;
			}

			// The current codebase and application name go to the unsigner along with the jar; the
			// returned file is the one whose size is logged.
			File nf = JarUnsigner.unsign(f, codebase, applicationName); //unsign
			if (cert != null) System.err.println(f.getAbsolutePath() + " unsigned"); //$NON-NLS-1$
			updateInfos(baos);

			// Lets the TreeFile refresh its own state after the change on disk.
			f.checkState();

			// Integer division rounds down: 1500 bytes log as "1Kb" and 900 bytes as "0Kb".
			System.err.println("Jar file size: " + nf.length() / 1024 + "Kb"); //$NON-NLS-1$ //$NON-NLS-2$
			System.err.println("Process time: " + (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
			updateInfos(baos);

			fileSystemModel.valueForPathChanged(path, f.getName());
		}
		catch (Exception ex)
		{
			// Any failure goes to the log, is posted to the pane and adds one to the count; the
			// remaining files are still processed.
			ex.printStackTrace(System.err);
			updateInfos(baos);

			errors++;
		}
		return errors;
	}

	/**
	 * Signs one jar, or every file below a directory, with the loaded keystore and alias, and
	 * returns errors plus the number of failures. The jar is unsigned first, then repacked and
	 * signed twice, then checked against the current key.
	 */
	private int signFile(OutputStream baos, int rootLength, TreePath path, int errors, boolean withTSA)
	{
		TreeFile f = (TreeFile)path.getLastPathComponent();
		if (f.isDirectory())
		{

			int count = fileSystemModel.getChildCount(path);
			TreeFile root = (TreeFile)fileSystemModel.getRoot();
			for (int i = 0; i < count; i++)
			{
				TreeFile treeFile = (TreeFile)fileSystemModel.getChild(path, i);
				TreePath p = new TreePath(treeFile.getPath(root));
				errors = signFile(baos, rootLength, p, errors, withTSA);
			}
			return errors;
		}

		String filePath = f.getAbsolutePath();
		filePath = filePath.substring(rootLength).replace('\\', '/');

		try
		{
			long start = System.currentTimeMillis();
			System.err.println();
			System.err.println(f.getAbsolutePath() + " start processing"); //$NON-NLS-1$
			statusLabel.setText(" Processing " + filePath); //$NON-NLS-1$
			updateInfos(baos);

			X509Certificate cert = CertUtils.getCertificate(f);

			String applicationName = appName;
			// The file named exactly j2db.jar takes j2dbJarName, falling back to appName when that
			// is null. With appName "MyApp" and j2dbJarName "%%jarName%%", j2db.jar gets null and
			// every other jar gets "MyApp".
			if ("j2db.jar".equals(f.getName())) //$NON-NLS-1$
			{
				applicationName = (j2dbJarName == null) ? appName : j2dbJarName;
			}
			if ("%%jarName%%".equalsIgnoreCase(applicationName)) //$NON-NLS-1$
			{
				applicationName = null;
			}

			// Any old signature is removed before signing, and the manifest values travel with it.
			File nf = JarUnsigner.unsign(f, codebase, applicationName); //unsign
			if (cert != null) System.err.println(f.getAbsolutePath() + " unsigned"); //$NON-NLS-1$
			updateInfos(baos);

			// Each pass repacks the output of the previous pass and signs the repacked file again,
			// so the second signature is made over the repacked first one.
			for (int i = 0; i < 2; i++) // sign two times
			{
				nf = Repacker.repack(nf); //repack

				updateInfos(baos);

				JarSigner signer = new JarSigner();
				// Arguments follow the jarsigner command line: keystore, store password, an
				// optional TSA address, the jar and the alias.
				if (withTSA)
				{
					signer.run(new String[] { "-keystore", keyStore.getAbsolutePath(), "-storepass", password, "-tsa", tsaURL, nf.getAbsolutePath(), alias }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
				}
				else
				{
					signer.run(new String[] { "-keystore", keyStore.getAbsolutePath(), "-storepass", password, nf.getAbsolutePath(), alias }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				}

				System.err.println(nf.getAbsolutePath() + (i == 0 ? " first sign attempt" : " second sign attempt")); //$NON-NLS-1$  //$NON-NLS-2$

				updateInfos(baos);
			}

			// Only exceptions raise the error count; a jar that ends up without the current key is
			// reported in the log alone, as "NOT signed!".
			cert = CertUtils.getCertificate(nf);
			if (cert != null && CertUtils.isIdentical(cert, publicKey))
			{
				System.err.println(nf.getAbsolutePath() + " signed"); //$NON-NLS-1$
			}
			else
			{
				System.err.println(nf.getAbsolutePath() + " NOT signed!"); //$NON-NLS-1$
			}

			f.checkState();

			System.err.println("Jar file size: " + nf.length() / 1024 + "Kb"); //$NON-NLS-1$ //$NON-NLS-2$
			System.err.println("Process time: " + (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
			updateInfos(baos);

			fileSystemModel.valueForPathChanged(path, f.getName());

			return errors;
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.err);
			updateInfos(baos);
			errors++;
		}
		return errors;
	}

	/**
	 * Posts to the event thread a copy of everything logged so far; the buffer is read when the
	 * task runs, so it can already hold later lines.
	 */
	private void updateInfos(final OutputStream baos)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				fileDetailsTextArea.setText(baos.toString());
			}
		});
	}

	private void addEscapeListener(final JDialog dialog)
	{
		ActionListener escListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.dispose();
			}
		};
		// Escape anywhere in the dialog's focused window disposes it.
		dialog.getRootPane().registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * On a worker thread, checks every file whose stored state is not JAR, SIGNED or LOCKED, which
	 * takes in self-signed jars and also unsigned, expired, invalid and incomplete ones.
	 */
	private void selectSelfSigned()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						statusLabel.setText(" Selecting self-signed..."); //$NON-NLS-1$
						statusLabel.revalidate();
						statusLabel.repaint();
					}
				});
				// Filled on this thread and read by the event-thread task below; it is not changed
				// after that task is posted.
				final List<TreePath> unsigned = new ArrayList<TreePath>();

				// Uses the states already stored on each TreeFile; nothing is regraded here.
				List<TreePath> allPaths = getAllPaths(fileSystemModel);
				for (TreePath path : allPaths)
				{
					TreeFile f = fileSystemModel.getFile(path);
					STATE state = f.getState();
					if (state != STATE.JAR && state != STATE.SIGNED && state != STATE.LOCKED) unsigned.add(path);
				}

				// Checking and expanding run on the event thread; each match's parent is expanded
				// so the checked file is visible. An empty result clears all checks.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						if (unsigned.size() > 0)
						{
							TreePath[] treePaths = unsigned.toArray(new TreePath[unsigned.size()]);
							checkTreeManager.setSelectionPaths(treePaths);
							for (int i = 0; i < treePaths.length; i++)
							{
								fileTree.expandPath(treePaths[i].getParentPath());
							}
						}
						else
						{
							checkTreeManager.getSelectionModel().clearSelection();
						}

						String text = " " + unsigned.size() + " found"; //$NON-NLS-1$ //$NON-NLS-2$
						statusLabel.setText(text);
						statusLabel.revalidate();
						statusLabel.repaint();
					}
				});
				// Restores the cursor once the tasks are posted, possibly before the event thread
				// has run them.
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}.start();
	}

	/**
	 * Checks every file whose stored state is none of the signed states JAR, SELFJAR, SIGNED or
	 * SELFSIGNED, nor LOCKED.
	 */
	private void selectInvalid()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						statusLabel.setText(" Selecting invalid..."); //$NON-NLS-1$
						statusLabel.revalidate();
						statusLabel.repaint();
					}
				});
				final List<TreePath> unsigned = new ArrayList<TreePath>();

				List<TreePath> allPaths = getAllPaths(fileSystemModel);
				for (TreePath path : allPaths)
				{
					TreeFile f = fileSystemModel.getFile(path);
					STATE state = f.getState();
					if (state != STATE.JAR && state != STATE.SELFJAR && state != STATE.SIGNED && state != STATE.SELFSIGNED && state != STATE.LOCKED)
						unsigned.add(path);
				}

				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						if (unsigned.size() > 0)
						{
							TreePath[] treePaths = unsigned.toArray(new TreePath[unsigned.size()]);
							checkTreeManager.setSelectionPaths(treePaths);
							for (int i = 0; i < treePaths.length; i++)
							{
								fileTree.expandPath(treePaths[i].getParentPath());
							}
						}
						else
						{
							checkTreeManager.getSelectionModel().clearSelection();
						}

						String text = " " + unsigned.size() + " found"; //$NON-NLS-1$ //$NON-NLS-2$
						statusLabel.setText(text);
						statusLabel.revalidate();
						statusLabel.repaint();
					}
				});
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}.start();
	}

	/**
	 * Checks every file not signed with the current certificate, that is, any state other than
	 * SIGNED, SELFSIGNED or LOCKED, including jars signed by another key.
	 */
	private void selectDifferent()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				// Prompts for a keystore when no key is loaded; if none is chosen, nothing is
				// selected and the status line is left unchanged.
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				//make sure we have a signing publicKey
				if (publicKey == null) getSignature(frame);

				if (publicKey != null)
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							statusLabel.setText(" Selecting different..."); //$NON-NLS-1$
							statusLabel.revalidate();
							statusLabel.repaint();
						}
					});
					final List<TreePath> unsigned = new ArrayList<TreePath>();

					List<TreePath> allPaths = getAllPaths(fileSystemModel);
					for (TreePath path : allPaths)
					{
						TreeFile f = fileSystemModel.getFile(path);
						STATE state = f.getState();
						if (state != STATE.SIGNED && state != STATE.SELFSIGNED && state != STATE.LOCKED) unsigned.add(path);
					}

					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							if (unsigned.size() > 0)
							{
								TreePath[] treePaths = unsigned.toArray(new TreePath[unsigned.size()]);
								checkTreeManager.setSelectionPaths(treePaths);
								for (int i = 0; i < treePaths.length; i++)
								{
									fileTree.expandPath(treePaths[i].getParentPath());
								}
							}
							else
							{
								checkTreeManager.getSelectionModel().clearSelection();
							}

							String text = " " + unsigned.size() + " found"; //$NON-NLS-1$ //$NON-NLS-2$
							statusLabel.setText(text);
							statusLabel.revalidate();
							statusLabel.repaint();
						}
					});
				}
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			}
		}.start();
	}

	/**
	 * Checks only the root path; Run and Remove signature then walk every file below it through
	 * the recursion in signFile and unsignFile.
	 */
	private void selectAll()
	{
		statusLabel.setText(""); //$NON-NLS-1$
		frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		TreePath path = new TreePath(fileSystemModel.getRoot());
		checkTreeManager.setSelectionPaths(new TreePath[] { path });
		frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
}

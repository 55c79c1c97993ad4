/*
 * Drives the signing window end to end on the Swing event thread, with real jars, keystores and
 * JDK tools. A self-signed PKCS12 keystore and its public key are made once and shared by every
 * test, while each test builds its jars under a fresh root folder and opens a frame on it. Results
 * are checked through signatures read back with CertUtils, the states of the tree nodes, the text
 * of private panels read by reflection, and the log and preference files. After each test every
 * window is disposed, the standard streams are put back and both files are deleted. All component
 * access goes through edt, and waitFor polls a condition there for up to 30 seconds.
 */
package net.galsavex.servoy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.galsavex.servoy.signing.CheckTreeManager;
import net.galsavex.servoy.signing.FileSystemModel;
import net.galsavex.servoy.signing.TreeFile;
import net.galsavex.servoy.signing.TreeFile.STATE;
import net.galsavex.servoy.signing.utils.CertUtils;

/** The signing window under a display (Xvfb in CI); the preferences and log files go to the working folder. */
class CodeSignerTest
{
	/**
	 * Store password of every keystore keytool makes here (keytool appends it), the password
	 * jarsigner uses, and the keypass written into the preferences by prefs.
	 */
	private static final String PASS = "secret123";
	/**
	 * Relative names, so both files land in the working folder; they are deleted around each test
	 * so one test never reads another's output.
	 */
	private static final File LOG = new File("CodeSigner-log.txt"), PREFS = new File("CodeSigner.properties");

	/**
	 * Static, so the signer keystore made in keystore() lives for the whole class.
	 */
	@TempDir
	static File keys;
	/**
	 * New for each test; it is the folder the frame shows as its tree root.
	 */
	@TempDir
	File root;

	static File keystore;
	static PublicKey key;
	/**
	 * Kept so closeWindows can restore whatever System.out and System.err were before the test.
	 */
	private java.io.PrintStream out, err;

	@BeforeAll
	static void keystore() throws Exception
	{
		// Without a display every test of the class is skipped rather than failed.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		keystore = new File(keys, "signer.p12");
		// Makes a self-signed RSA key with alias signer, valid 30 days; keytool adds the PKCS12
		// type and the store password.
		keytool("-genkeypair", "-keystore", keystore.getPath(), "-alias", "signer", "-keyalg", "RSA", "-dname", "CN=Test Signer", "-validity", "30");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore))
		{
			ks.load(in, PASS.toCharArray());
		}
		// The public key every signed jar is compared against.
		key = ks.getCertificate("signer").getPublicKey();
	}

	@BeforeEach
	void keepStreams()
	{
		out = System.out;
		err = System.err;
		// LOG must not exist at the start, since one test asserts that nothing writes it.
		LOG.delete();
	}

	@AfterEach
	void closeWindows() throws Exception
	{
		// Disposes every window, including dialogs a test left open, so the next test finds only
		// its own.
		edt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
		System.setOut(out);
		System.setErr(err);
		LOG.delete();
		PREFS.delete();
	}

	@Test
	void runSignsTheCheckedJarsWithTheLoadedKeyAndKeepsTheirApplicationName() throws Exception
	{
		File app = jar(new File(root, "app.jar"), "Demo App");
		File util = jar(new File(root, "lib/util.jar"), null);
		// No ignore preference is given, yet the test expects the drivers folder to be left
		// unsigned.
		jar(new File(root, "drivers/db.jar"), null);
		CodeSignerFrame frame = open(prefs(PASS));
		// The certificate must be loaded before Run, so the test waits for its status in the
		// panel.
		waitFor(() -> text(frame, "keyStoreDetailsTextArea").contains("Status: self-signed"));
		menu(frame, "Select All", true);
		menu(frame, "Run", true);
		// "Total process time" in the file panel marks the end of the run.
		waitFor(() -> text(frame, "fileDetailsTextArea").contains("Total process time"));

		assertEquals(STATE.SELFSIGNED, node(frame, "app.jar").getState());
		assertEquals(STATE.SELFSIGNED, node(frame, "lib", "util.jar").getState());
		assertEquals(key, CertUtils.readSignature(app.getPath()).getPublicKey());
		assertEquals(key, CertUtils.readSignature(util.getPath()).getPublicKey());
		assertEquals("Demo App", mainAttribute(app, "Application-Name"));
		// util.jar had no Application-Name; signing is expected to set it to the jar name and add
		// all-permissions.
		assertEquals("util.jar", mainAttribute(util, "Application-Name"));
		assertEquals("all-permissions", mainAttribute(util, "Permissions"));
		assertNull(CertUtils.readSignature(new File(root, "drivers/db.jar").getPath()), "the ignored folder is left alone");
		String log = Files.readString(LOG.toPath());
		// The log is expected to name each jar by absolute path followed by " signed".
		assertTrue(log.contains(app.getAbsolutePath() + " signed") && log.contains(util.getAbsolutePath() + " signed"), log);
	}

	@Test
	void removeSignatureLeavesTheCheckedJarsUnsigned() throws Exception
	{
		// Both jars are signed with jarsigner before the frame opens, so their nodes start as
		// SELFSIGNED.
		File a = presign(jar(new File(root, "a.jar"), "A"));
		File b = presign(jar(new File(root, "sub/b.jar"), "B"));
		CodeSignerFrame frame = open(prefs(PASS));
		assertEquals(STATE.SELFSIGNED, node(frame, "sub", "b.jar").getState());
		menu(frame, "Select All", true);
		menu(frame, "Remove signature", true);
		waitFor(() -> text(frame, "fileDetailsTextArea").contains("Total process time"));

		for (File f : new File[] { a, b })
		{
			assertNull(CertUtils.readSignature(f.getPath()));
			try (JarFile jar = new JarFile(f))
			{
				// Neither a signature file nor a signature block entry may remain in the jar.
				assertTrue(jar.stream().noneMatch(e -> e.getName().endsWith(".SF") || e.getName().endsWith(".RSA")));
			}
		}
		// Unsigned jars are shown in the ERROR state.
		assertEquals(STATE.ERROR, node(frame, "a.jar").getState());
		assertEquals(STATE.ERROR, node(frame, "sub", "b.jar").getState());
	}

	@Test
	void preferencesAreSavedOnCloseWithAnEncryptedKeypassAndLoadedAtStart() throws Exception
	{
		jar(new File(root, "a.jar"), null);
		CodeSignerFrame frame = open(prefs(PASS));
		waitFor(() -> text(frame, "keyStoreDetailsTextArea").contains("Status: self-signed"));
		// The close only disposes the frame; the preferences are expected to be written while it
		// closes.
		edt(() -> {
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		String saved = Files.readString(PREFS.toPath());
		// Properties files escape ':' as "\:", so the saved keypass starts with "encrypted:" and
		// the plain password must not appear.
		assertTrue(saved.contains("keypass=encrypted\\:") && !saved.contains(PASS), saved);
		assertTrue(saved.contains("codebase=127.0.0.1") && !saved.contains("selection"), saved);

		// Starts a second frame through main; started finds any showing frame other than the
		// first.
		CodeSigner.main(new String[] { root.getPath() });
		waitFor(() -> started(frame) != null);
		CodeSignerFrame again = started(frame);
		// Showing the alias proves the saved keystore and encrypted keypass were read back.
		waitFor(() -> text(again, "keyStoreDetailsTextArea").contains("Alias: signer"));
		assertTrue(text(again, "keyStoreDetailsTextArea").contains("Status: self-signed"));
	}

	@Test
	void anIgnoredJarNameMatchesWhateverItsCase() throws Exception
	{
		jar(new File(root, "Big.jar"), null);
		Map<String, String> prefs = prefs(PASS);
		// The list is split at commas with spaces around the names.
		prefs.put("ignore", "drivers, Big.jar");
		assertNull(node(open(prefs), "Big.jar"));
	}

	@Test
	void runWithoutACertificateSignsWithTheKeystoreChosenInThePrompt() throws Exception
	{
		File a = jar(new File(root, "a.jar"), null);
		// Empty preferences mean no certificate is loaded, so Run has to prompt for a keystore.
		CodeSignerFrame frame = open(new HashMap<>());
		menu(frame, "Select All", true);
		// Not waited for, because the click opens a modal chooser that would block invokeAndWait.
		menu(frame, "Run", false);
		choosePassword(PASS, 1000);
		waitFor(() -> text(frame, "fileDetailsTextArea").contains("Total process time"));
		assertEquals(key, CertUtils.readSignature(a.getPath()).getPublicKey());
	}

	@Test
	void aWrongKeystorePasswordIsReportedAndNothingIsSigned() throws Exception
	{
		File a = jar(new File(root, "a.jar"), null);
		CodeSignerFrame frame = open(new HashMap<>());
		menu(frame, "Select All", true);
		menu(frame, "Run", false);
		chooseWrongPassword(frame);
		// Nothing is shown to wait for here, so a fixed pause gives the frame time before the
		// checks.
		Thread.sleep(500);
		assertNull(CertUtils.readSignature(a.getPath()));
		assertFalse(LOG.exists());
		assertEquals(STATE.ERROR, node(frame, "a.jar").getState());
	}

	@Test
	void aWrongPasswordForAnotherKeystoreKeepsTheLoadedCertificate() throws Exception
	{
		File a = jar(new File(root, "a.jar"), null);
		CodeSignerFrame frame = open(prefs(PASS));
		waitFor(() -> text(frame, "keyStoreDetailsTextArea").contains("Status: self-signed"));
		// Opening another keystore with a wrong password must leave the first certificate loaded,
		// which the run then signs with.
		menu(frame, "Open Certificate...", false);
		chooseWrongPassword(frame);
		menu(frame, "Select All", true);
		menu(frame, "Run", true);
		waitFor(() -> text(frame, "fileDetailsTextArea").contains("Total process time"));
		assertEquals(key, CertUtils.readSignature(a.getPath()).getPublicKey());
	}

	/** Chooses the keystore in the file dialog and gives a wrong password; waits for the error in the certificate panel. */
	private static void chooseWrongPassword(CodeSignerFrame frame) throws Exception
	{
		choosePassword("wrong", 0);
		waitFor(() -> text(frame, "keyStoreDetailsTextArea").contains("keystore password was incorrect"));
	}

	/** Chooses the keystore in the file dialog and gives the password; the event thread then stays busy for busy ms. */
	private static void choosePassword(String password, int busy) throws Exception
	{
		// Any JFileChooser inside a showing dialog is taken.
		JFileChooser chooser = waitForDialog(JFileChooser.class, c -> true);
		edt(() -> {
			chooser.setSelectedFile(keystore);
			chooser.approveSelection();
			return null;
		});
		JPasswordField field = waitForDialog(JPasswordField.class, c -> true);
		edt(() -> {
			field.setText(password);
			// The OK button is looked up in the password dialog's window and clicked on the event
			// thread.
			find(SwingUtilities.getWindowAncestor(field), AbstractButton.class, b -> "OK".equals(b.getText())).doClick();
			Thread.sleep(busy);
			return null;
		});
	}

	@Test
	void aCertificateIssuedByATrustedAuthorityShowsItsVerifiedChain() throws Exception
	{
		// Builds a CA, a signer key, a request for it, a certificate the CA issues, and imports
		// both into the signer's keystore.
		File ca = new File(root, "ca.p12"), issued = new File(root, "issued.p12");
		File caCert = new File(root, "ca.cer"), csr = new File(root, "s.csr"), cert = new File(root, "s.cer");
		// The bc:c extension marks the CA certificate as a certificate authority.
		keytool("-genkeypair", "-keystore", ca.getPath(), "-alias", "ca", "-keyalg", "RSA", "-dname", "CN=Test CA", "-ext", "bc:c");
		keytool("-exportcert", "-keystore", ca.getPath(), "-alias", "ca", "-file", caCert.getPath());
		keytool("-genkeypair", "-keystore", issued.getPath(), "-alias", "signer", "-keyalg", "RSA", "-dname", "CN=Issued");
		keytool("-certreq", "-keystore", issued.getPath(), "-alias", "signer", "-file", csr.getPath());
		keytool("-gencert", "-keystore", ca.getPath(), "-alias", "ca", "-infile", csr.getPath(), "-outfile", cert.getPath());
		// The CA goes in first as a trusted certificate entry, so keytool can accept the issued
		// reply, and verifyChain then uses that entry as a trust anchor.
		keytool("-importcert", "-keystore", issued.getPath(), "-alias", "ca", "-file", caCert.getPath(), "-noprompt");
		keytool("-importcert", "-keystore", issued.getPath(), "-alias", "signer", "-file", cert.getPath());

		Map<String, String> prefs = prefs(PASS);
		prefs.put("keystore", issued.getPath());
		CodeSignerFrame frame = open(prefs);
		waitFor(() -> text(frame, "keyStoreDetailsTextArea").contains("Chain verification"));
		String info = text(frame, "keyStoreDetailsTextArea");
		// The chain is [signer, CA]; the self-signed CA is dropped from the path, which then holds
		// only the signer, so no intermediate is listed and the root name is the signer's issuer,
		// CN=Test CA.
		assertTrue(info.contains("Status: valid") && info.contains("Chain verification: OK") && info.contains("root: CN=Test CA"), info);
		assertFalse(info.contains("intermediate"), info);

		// without the authority among the trusted certificates the chain does not verify
		keytool("-delete", "-keystore", issued.getPath(), "-alias", "ca");
		// With the CA entry deleted no anchor matches and validation throws, which the panel shows
		// as an error.
		CodeSignerFrame untrusted = open(prefs);
		waitFor(() -> text(untrusted, "keyStoreDetailsTextArea").contains("Chain verification"));
		assertTrue(text(untrusted, "keyStoreDetailsTextArea").contains("Chain verification: Error"), text(untrusted, "keyStoreDetailsTextArea"));
	}

	@Test
	void editMenuChecksJarsByStateAndChangeRootShowsTheChosenFolder() throws Exception
	{
		presign(jar(new File(root, "lib/signed.jar"), "S"));
		jar(new File(root, "lib/plain.jar"), null);
		jar(new File(root, "other.jar"), null);
		CodeSignerFrame frame = open(prefs(PASS));
		JTree tree = find(frame, JTree.class, t -> true);
		menu(frame, "Select Invalid", true);
		// The status text is compared exactly, including its leading space; the two unsigned jars
		// are the invalid ones.
		waitFor(() -> text(frame, "statusLabel").equals(" 2 found"));
		assertArrayEquals(new String[] { "other.jar", "plain.jar" }, checked(frame));
		menu(frame, "Select Self-signed", true);
		waitFor(() -> text(frame, "statusLabel").equals(" 3 found"));
		menu(frame, "Select All", true);
		// A checked folder stands for its subtree, so Select All leaves only the root path, which
		// checked reports by absolute path.
		assertArrayEquals(new String[] { root.getAbsolutePath() }, checked(frame));
		// unchecking a jar of the checked root leaves its siblings checked
		edt(() -> {
			for (int row = 0; row < tree.getRowCount(); row++)
			{
				Rectangle r = tree.getRowBounds(row);
				if (tree.getPathForRow(row).getLastPathComponent().toString().equals("other.jar"))
					tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 3, r.y + 3, 1, false,
						MouseEvent.BUTTON1));
			}
			return null;
		});
		assertArrayEquals(new String[] { "lib" }, checked(frame));
		menu(frame, "Select None", true);
		assertArrayEquals(new String[0], checked(frame));

		menu(frame, "Change root...", false);
		JFileChooser chooser = waitForDialog(JFileChooser.class, c -> true);
		edt(() -> {
			chooser.setSelectedFile(new File(root, "lib"));
			chooser.approveSelection();
			return null;
		});
		// The chooser answers asynchronously, so the test polls until the model's root is the lib
		// folder.
		waitFor(() -> ((File)tree.getModel().getRoot()).getName().equals("lib"));
		assertEquals(STATE.SELFSIGNED, node(frame, "signed.jar").getState());
		assertEquals(STATE.ERROR, node(frame, "plain.jar").getState());
	}

	@Test
	void helpMenuShowsTheManualAndTheVersion() throws Exception
	{
		CodeSignerFrame frame = open(new HashMap<>());
		menu(frame, "Manual...", true);
		JTextPane manual = waitForDialog(JTextPane.class, p -> true);
		assertTrue(edt(() -> manual.getDocument().getText(0, manual.getDocument().getLength())).contains("Open Certificate"));
		menu(frame, "Version...", false);
		// The about dialog is found by its version text, then its Java line is checked against the
		// running JVM.
		JOptionPane about = waitForDialog(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains("Version: 1.3.3"));
		assertTrue(String.valueOf(about.getMessage()).contains("Java: " + System.getProperty("java.version")));
	}

	/**
	 * A mutable map so tests can replace entries such as keystore or ignore before opening the
	 * frame.
	 */
	private static Map<String, String> prefs(String keypass)
	{
		Map<String, String> prefs = new HashMap<>();
		prefs.put("keystore", keystore.getAbsolutePath());
		prefs.put("keypass", keypass);
		prefs.put("alias", "signer");
		prefs.put("codebase", "127.0.0.1");
		return prefs;
	}

	private CodeSignerFrame open(Map<String, String> prefs) throws Exception
	{
		// The frame is built on the event thread over the absolute path of this test's root.
		return edt(() -> new CodeSignerFrame(root.getAbsolutePath(), prefs));
	}

	private static CodeSignerFrame started(CodeSignerFrame not) throws Exception
	{
		// Skips the given frame and anything not showing, so only a newly started frame is
		// returned.
		return edt(() -> {
			for (Frame f : Frame.getFrames())
				if (f != not && f.isShowing() && f instanceof CodeSignerFrame)
					return (CodeSignerFrame)f;
			return null;
		});
	}

	/**
	 * Writes a jar with one entry holding its own name; a non-null appName also adds
	 * Application-Name, all-permissions and a * Codebase.
	 */
	private static File jar(File file, String appName) throws Exception
	{
		file.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (appName != null)
		{
			manifest.getMainAttributes().putValue("Application-Name", appName);
			manifest.getMainAttributes().putValue("Permissions", "all-permissions");
			manifest.getMainAttributes().putValue("Codebase", "*");
		}
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest))
		{
			out.putNextEntry(new ZipEntry("p/A.txt"));
			out.write(file.getName().getBytes());
		}
		return file;
	}

	private static File presign(File jar) throws Exception
	{
		// Signs in place with the signer key of the shared keystore, which gives a self-signed
		// signature.
		run("jarsigner", "-keystore", keystore.getPath(), "-storepass", PASS, jar.getPath(), "signer");
		return jar;
	}

	private static void keytool(String... args) throws Exception
	{
		String[] all = new String[args.length + 4];
		System.arraycopy(args, 0, all, 0, args.length);
		// Adds four arguments after the given ones, for example "-delete ... -alias ca" becomes
		// "... -storetype PKCS12 -storepass secret123".
		System.arraycopy(new String[] { "-storetype", "PKCS12", "-storepass", PASS }, 0, all, args.length, 4);
		run("keytool", all);
	}

	private static void run(String tool, String... args) throws Exception
	{
		String[] command = new String[args.length + 1];
		// Tools are taken from the bin folder of the running Java, so no PATH lookup is needed.
		command[0] = new File(System.getProperty("java.home"), "bin/" + tool).getPath();
		System.arraycopy(args, 0, command, 1, args.length);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Standard error is merged into the output, which is read to its end before waiting, so
		// the tool never stalls on a full pipe.
		String output = new String(p.getInputStream().readAllBytes());
		// A non-zero exit fails the test with the tool's output as message.
		assertEquals(0, p.waitFor(), output);
	}

	private static String mainAttribute(File jar, String name) throws Exception
	{
		try (JarFile f = new JarFile(jar))
		{
			return f.getManifest().getMainAttributes().getValue(name);
		}
	}

	private static TreeFile node(CodeSignerFrame frame, String... names) throws Exception
	{
		return edt(() -> {
			FileSystemModel model = (FileSystemModel)find(frame, JTree.class, t -> true).getModel();
			Object node = model.getRoot();
			// Each name descends to the child with that file name; if the last name matches
			// nothing the result is null.
			for (String name : node == null ? new String[0] : names)
			{
				Object parent = node;
				node = null;
				for (int i = 0; i < model.getChildCount(parent); i++)
					if (((File)model.getChild(parent, i)).getName().equals(name))
						node = model.getChild(parent, i);
			}
			return (TreeFile)node;
		});
	}

	private static String[] checked(CodeSignerFrame frame) throws Exception
	{
		return edt(() -> {
			// checkTreeManager is private, so it is read by reflection.
			Field f = CodeSignerFrame.class.getDeclaredField("checkTreeManager");
			f.setAccessible(true);
			TreePath[] paths = ((CheckTreeManager)f.get(frame)).getSelectionModel().getSelectionPaths();
			// The root path, with one component, is given by absolute path, every other path by
			// file name, sorted so the order of the selection model does not matter.
			return paths == null ? new String[0]
				: Arrays.stream(paths).map(p -> p.getPathCount() == 1 ? ((File)p.getLastPathComponent()).getAbsolutePath()
					: ((File)p.getLastPathComponent()).getName()).sorted().toArray(String[]::new);
		});
	}

	private static String text(CodeSignerFrame frame, String field) throws Exception
	{
		return edt(() -> {
			Field f = CodeSignerFrame.class.getDeclaredField(field);
			f.setAccessible(true);
			Object c = f.get(frame);
			// The field must be a JTextArea or a JLabel; anything else fails the cast.
			return c instanceof JTextArea ? ((JTextArea)c).getText() : ((JLabel)c).getText();
		});
	}

	private static void menu(CodeSignerFrame frame, String text, boolean wait) throws Exception
	{
		JMenuItem item = edt(() -> {
			for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++)
				for (Component c : frame.getJMenuBar().getMenu(m).getMenuComponents())
					if (c instanceof JMenuItem && text.equals(((JMenuItem)c).getText()))
						return (JMenuItem)c;
			return null;
		});
		// With wait the click runs through invokeAndWait and its listeners finish first; without
		// it the click is only posted, for items that open modal dialogs.
		if (wait)
			edt(() -> {
				item.doClick(0);
				return null;
			});
		else
			SwingUtilities.invokeLater(() -> item.doClick(0));
	}

	private static <T extends Component> T waitForDialog(Class<T> type, Predicate<T> test) throws Exception
	{
		// A one-element array lets the polling lambda hand back the component it found.
		Object[] found = new Object[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && (found[0] = find(w, type, test)) != null)
					return true;
			return false;
		});
		return type.cast(found[0]);
	}

	private static <T> T find(Container c, Class<T> type, Predicate<T> test)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child) && test.test(type.cast(child)))
				return type.cast(child);
			if (child instanceof Container)
			{
				T t = find((Container)child, type, test);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Fails after 30 seconds, checking every 100 ms with the condition evaluated on the event
		// thread.
		long end = System.currentTimeMillis() + 30000;
		while (!edt(condition))
		{
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(100);
		}
	}

	private static <T> T edt(Callable<T> task) throws Exception
	{
		// Run directly when already on the event thread, where invokeAndWait would throw.
		if (SwingUtilities.isEventDispatchThread())
			return task.call();
		Object[] result = new Object[1];
		Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				result[0] = task.call();
			}
			catch (Exception e)
			{
				// A Runnable cannot throw checked exceptions, so the exception is carried out and
				// rethrown on the calling thread.
				error[0] = e;
			}
		});
		if (error[0] != null)
			throw error[0];
		@SuppressWarnings("unchecked")
		T t = (T)result[0];
		return t;
	}
}

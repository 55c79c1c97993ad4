package net.galsavex.servoy.plugins.listeners;

import com.servoy.j2db.scripting.FunctionDefinition;
import com.servoy.j2db.scripting.IScriptObject;
import com.servoy.j2db.util.Debug;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.KeyStroke;

import org.mozilla.javascript.Function;

/**
 * Script object of the key listeners plugin: calls a script method when a key stroke happens in any window of
 * the client. Does nothing in the web client.
 */
public class KeyListenersPluginProvider implements IScriptObject {

	private final KeyListenersPlugin plugin;
	private final Map<KeyStroke, FunctionDefinition> listeners = new ConcurrentHashMap<KeyStroke, FunctionDefinition>();
	private boolean listening;

	/**
	 * Sees the key events of every window of the client.
	 */
	private final AWTEventListener keyListener = new AWTEventListener() {
		public void eventDispatched(AWTEvent event) {
			if (!(event instanceof KeyEvent)) {
				return;
			}
			KeyStroke ks = KeyStroke.getKeyStrokeForEvent((KeyEvent)event);
			FunctionDefinition method = listeners.get(ks);
			if (method != null && plugin.getApplication() != null) {
				try {
					method.execute(plugin.getApplication(), new Object[] { ks.toString() }, true);
				} catch (Exception ex) {
					Debug.error(ex);
				}
			}
		}
	};

	public KeyListenersPluginProvider(KeyListenersPlugin plugin) {
		this.plugin = plugin;
	}

	/**
	 * Calls the method with the event's key stroke (as text, e.g. "ctrl pressed F5") each time that key stroke
	 * happens in a window of the client; replaces the method added before for that key stroke.
	 *
	 * @sample plugins.keyListeners.addKeyListener("ctrl F5", onKey);
	 * @param keyStroke a key stroke such as "ctrl F5", "alt shift X", "released ESCAPE" or "typed a"
	 * @param method the script method to call
	 * @return false in the web client or for an unknown key stroke
	 */
	public boolean js_addKeyListener(String keyStroke, Function method) {
		KeyStroke ks = keyStroke == null ? null : KeyStroke.getKeyStroke(keyStroke);
		if (plugin.isWeb() || ks == null || method == null) {
			return false;
		}
		listeners.put(ks, new FunctionDefinition(method));
		synchronized (this) {
			if (!listening) {
				Toolkit.getDefaultToolkit().addAWTEventListener(keyListener, AWTEvent.KEY_EVENT_MASK);
				listening = true;
			}
		}
		return true;
	}

	/**
	 * Removes the method added for the key stroke.
	 *
	 * @sample plugins.keyListeners.removeKeyListener("ctrl F5");
	 * @param keyStroke the key stroke given to addKeyListener
	 * @return true when a listener was removed
	 */
	public boolean js_removeKeyListener(String keyStroke) {
		KeyStroke ks = keyStroke == null ? null : KeyStroke.getKeyStroke(keyStroke);
		return ks != null && listeners.remove(ks) != null;
	}

	/**
	 * Removes all listeners.
	 */
	public void destroy() {
		listeners.clear();
		synchronized (this) {
			if (listening) {
				Toolkit.getDefaultToolkit().removeAWTEventListener(keyListener);
				listening = false;
			}
		}
	}

	//------- IScriptObject

	public Class[] getAllReturnedTypes() {
		return null;
	}

	public String[] getParameterNames(String methodName) {
		if ("addKeyListener".equals(methodName)) {
			return new String[] { "keyStroke", "method" };
		}
		if ("removeKeyListener".equals(methodName)) {
			return new String[] { "keyStroke" };
		}
		return null;
	}

	public String getSample(String methodName) {
		if ("addKeyListener".equals(methodName)) {
			return "// " + getToolTip(methodName) + "\nplugins.keyListeners.addKeyListener(\"ctrl F5\", onKey);\nfunction onKey(key) {\n\tapplication.output(key);\n}";
		}
		if ("removeKeyListener".equals(methodName)) {
			return "// " + getToolTip(methodName) + "\nplugins.keyListeners.removeKeyListener(\"ctrl F5\");";
		}
		return null;
	}

	public String getToolTip(String methodName) {
		if ("addKeyListener".equals(methodName)) {
			return "Calls a method when the key stroke happens in a window of the client";
		}
		if ("removeKeyListener".equals(methodName)) {
			return "Removes the listener of the key stroke";
		}
		return null;
	}

	public boolean isDeprecated(String methodName) {
		return false;
	}
}

/*
 * Drive the keyListeners plugin with real key presses from java.awt.Robot, typed into one Swing
 * frame that stays focused for all tests. The frame is shown once before the tests. Each test
 * starts a host whose script keeps an onKey callback that pushes every key it receives into out.
 * Each test registers listeners, types strokes through type and compares what out collected. type
 * waits for the Robot and for the event queue to settle before it reads out and empties it, so
 * each call sees only its own strokes.
 */
package net.galsavex.servoy.plugins.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Robot;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

import stubs.host.Host;
import stubs.host.HostTest;

/** Real key events (java.awt.Robot, XTEST under Xvfb) typed into a focused window of the client. */
class KeyListenersPluginTest
{
	/**
	 * Shared by every test; the key presses only reach the listeners while this frame has focus.
	 */
	private static JFrame frame;
	private static Robot robot;

	@BeforeAll
	static void showWindow() throws Exception
	{
		robot = new Robot();
		EventQueue.invokeAndWait(() -> {
			frame = new JFrame("keys");
			frame.add(new JTextField(20));
			frame.pack();
			frame.setVisible(true);
			frame.toFront();
		});
		// The loop waits up to 50 rounds of 100 ms, about five seconds, for focus before the
		// assertion fails.
		for (int i = 0; i < 50 && !frame.isFocused(); i++)
		{
			robot.waitForIdle();
			Thread.sleep(100);
		}
		assertTrue(frame.isFocused(), "the test window has no focus");
	}

	@AfterAll
	static void closeWindow() throws Exception
	{
		EventQueue.invokeAndWait(() -> frame.dispose());
	}

	/** Types each key stroke (modifier codes first), then returns what the script's onKey received. */
	private static String type(Host host, int[]... strokes) throws Exception
	{
		// Keys are pressed in the given order and released in reverse, so a modifier listed first
		// stays held: VK_CONTROL then VK_F5 arrives as "ctrl pressed F5".
		for (int[] keys : strokes)
		{
			for (int k : keys)
				robot.keyPress(k);
			for (int i = keys.length - 1; i >= 0; i--)
				robot.keyRelease(keys[i]);
		}
		robot.waitForIdle();
		// The empty task returns only after all events queued before it on the event dispatch
		// thread have been handled.
		EventQueue.invokeAndWait(() -> {
		});
		host.run("0", "drain.js");
		// Reading and emptying out happen in one script, so the next call starts with an empty
		// list.
		return String.valueOf(host.run("var r = out.join('/'); out = []; r", "result.js"));
	}

	private static Host start(String... settings) throws Exception
	{
		Host host = HostTest.start(settings);
		host.run("var out = []; function onKey(k) { out.push(k); }", "test.js");
		return host;
	}

	@Test
	void keyStrokeCallsItsMethodWithTheEventsKey() throws Exception
	{
		Host host = start();
		try
		{
			assertEquals(Boolean.TRUE, host.run("plugins.keyListeners.addKeyListener('ctrl F5', onKey)", "test.js"));
			assertEquals("ctrl pressed F5", type(host, new int[] { KeyEvent.VK_CONTROL, KeyEvent.VK_F5 }));
		}
		finally
		{
			host.shutdown();
		}
	}

	@Test
	void removedListenerAndOtherKeyStrokesCallNothing() throws Exception
	{
		Host host = start();
		try
		{
			// The second removeKeyListener for 'ctrl F5' gives false because the first one already
			// removed it.
			assertEquals("true/true/true/false", host.run("var k = plugins.keyListeners; [k.addKeyListener('ctrl F5', onKey), k.addKeyListener('F6', onKey)," +
				" k.removeKeyListener('ctrl F5'), k.removeKeyListener('ctrl F5')].join('/')", "test.js"));
			// Each stroke misses every listener: ctrl F5 was removed, a plain F5 does not match
			// 'ctrl F5', and shift F6 does not match 'F6'.
			assertEquals("", type(host, new int[] { KeyEvent.VK_CONTROL, KeyEvent.VK_F5 }, new int[] { KeyEvent.VK_F5 },
				new int[] { KeyEvent.VK_SHIFT, KeyEvent.VK_F6 }));
			assertEquals("pressed F6", type(host, new int[] { KeyEvent.VK_F6 }));
		}
		finally
		{
			host.shutdown();
		}
	}

	@Test
	void destroyStopsAllListeners() throws Exception
	{
		Host host = start();
		try
		{
			host.run("plugins.keyListeners.addKeyListener('F7', onKey); plugins.keyListeners.addKeyListener('typed x', onKey)", "test.js");
			// destroy is not reachable from the script, so the Java provider behind
			// plugins.keyListeners is unwrapped from the solution scope and called directly.
			Scriptable plugins = (Scriptable)host.getSolutionScope().get("plugins", host.getSolutionScope());
			((KeyListenersPluginProvider)((Wrapper)plugins.get("keyListeners", plugins)).unwrap()).destroy();
			assertEquals("", type(host, new int[] { KeyEvent.VK_F7 }, new int[] { KeyEvent.VK_X }));
		}
		finally
		{
			host.shutdown();
		}
	}

	@Test
	void webClientDoesNothing() throws Exception
	{
		// With application.type 5 addKeyListener gives false and no key reaches onKey.
		Host host = start("application.type", "5");
		try
		{
			assertEquals(Boolean.FALSE, host.run("plugins.keyListeners.addKeyListener('F8', onKey)", "test.js"));
			assertEquals("", type(host, new int[] { KeyEvent.VK_F8 }));
		}
		finally
		{
			host.shutdown();
		}
	}
}

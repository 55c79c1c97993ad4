package net.galsavex.servoy.plugins.hl7;

import com.servoy.j2db.scripting.FunctionDefinition;
import com.servoy.j2db.scripting.IScriptObject;
import com.servoy.j2db.util.Debug;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import net.galsavex.servoy.plugins.hl7.utils.Helper;

import org.mozilla.javascript.Function;

/**
 * Connector to a remote HL7 endpoint, using plain socket communication.<br><br>
 * Communication is either synchronous, or asynchronous when a callback function is supplied.<br>
 * Also the received confirmation will be read until a message terminator is read or
 * until a configured timeout is reached.<br><br>
 * Most MLLP implementations are exposed with the transport over TCP as opposed to HTTP. 
 */
public class Hl7Provider implements IScriptObject 
{
	private final Hl7Plugin plugin;

	private String server = "";
	private int port = -1;
	/**
	 * Replies are read until this exact sequence arrives, and it is stripped from the returned
	 * response.
	 */
	private String endingPattern = new String(new char[] {'\r', (char)0x1c, '\r'});
	private String startPattern = "\u000b";
	/**
	 * Applied as the socket read timeout, so it bounds each read rather than the whole exchange.
	 */
	private int timeout = 10000; // 10s
	/**
	 * Total number of attempts including the first; the do-while still makes one attempt when this
	 * is 0 or negative.
	 */
	private int retries = 3;
	
	/**
	 * Holds only the most recent callback; every send overwrites it.
	 */
	private FunctionDefinition func;
	
	/**
	 * Performs the transmission, used for both synchronous and asynchronous calls.
	 */
	private class Connector implements Runnable
	{
		private final String message;
		private final String cServer;
		private final int cPort;
		private final String cEndingPattern;
		private final int cTimeout;
		private final int cRetries;
		private final FunctionDefinition cFunc;
		
		private Exception exception;
		private String response;

		/**
		 * Captures the current configuration and frames the message.
		 * 
		 * @param msg    The message to transmit.
		 */
		public Connector(String msg) {
			// Frames the message and snapshots the settings, so setter calls made while an
			// asynchronous send is pending do not affect it. Example with the defaults: "A\nB"
			// becomes "\u000bA\rB" followed by the terminator.
			message = startPattern + normalize(msg) + endingPattern;
			
			cServer = server;
			cPort = port;
			cEndingPattern = endingPattern;
			cTimeout = timeout;
			cRetries = retries;
			// Copied so a later send that replaces func cannot redirect this connector's callback.
			cFunc = func == null ? null : new FunctionDefinition(func.getFormName(), func.getMethodName());
		}

		
		public void run() {
			int count = 0;
			// Each attempt opens a new connection; the loop stops at the first non-null response
			// or after cRetries attempts.
			do {
				
				++count;
				
				Socket requestSocket = null;
				OutputStream out = null;
				BufferedInputStream in = null;
				
				StringBuilder b = new StringBuilder();
				
				try {
					
					requestSocket = new Socket(InetAddress.getByName(cServer), cPort);
					
					// A read that exceeds the timeout throws an IOException, which ends this
					// attempt and leads to a retry.
					requestSocket.setSoTimeout(cTimeout);
					
					out = requestSocket.getOutputStream();
					in = new BufferedInputStream(requestSocket.getInputStream());
	
					// Encoded with the platform default charset.
					out.write(message.getBytes());
					
					int ch;
					while ((ch = in.read()) != -1) {
						b.append((char)ch);
						// The tail is checked after every byte, so reading stops as soon as the
						// terminator completes, without waiting for the server to close the
						// connection.
						String s = b.toString();
						if (s.endsWith(cEndingPattern)) {
							break;
						}
					}
	
					// Only a reply longer than the terminator counts; anything shorter leaves
					// response null and triggers another attempt. Example: 6 characters received
					// ending with a 3-character terminator yield a 3-character response; a reply
					// closed without the terminator is kept whole.
					if (b.length() > 0 && b.length() > cEndingPattern.length()) {
						response = b.toString().endsWith(cEndingPattern) ? b.substring(0, b.length() - cEndingPattern.length()) : b.toString();
						exception = null;
					}
				} catch (SocketException e) {
					// The failure is kept and the attempt retried; after the last attempt this
					// holds the final error.
					exception = e;
				} catch (IOException e) {
					exception = e;
				}
				finally {
					// Each close is attempted on its own and its error swallowed, so one failing
					// close cannot skip the others.
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
						}
						out = null;
					}
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
						in = null;
					}
					if (requestSocket != null) {
						try {
							requestSocket.close();
						} catch (IOException e) {
						}
						requestSocket = null;
					}
				}
			} while (response == null && count < cRetries);
			
			
			//Give back some results
			if (cFunc != null) {
				// After a successful attempt exception is null, so the callback receives either a
				// response or an error.
				callback(response, exception == null ? null : new Hl7Exception(exception));
			}
		}
		
		
		public String getResponse() {
			return response;
		}
		
		
		public Hl7Exception getException() {
			// A new wrapper is built on every call.
			return exception == null ? null : new Hl7Exception(exception);
		}
		
		
		private void callback(final String message, final Hl7Exception exception) {
			// Skipped once the plugin has been unloaded.
			if (plugin.getApp() != null) {
				//Execute the method, ignoring any return value
				try {
					plugin.getApp().executeMethod(cFunc.getFormName(), cFunc.getMethodName(), new Object[] {message, exception}, true);
				} catch (Exception ex) {
					Debug.error(ex);
				}
			}
		}


		/**
		 * Replace all line endings, by the one we understand.
		 */
		private String normalize(String s) {
			// "\r\n" and "\n" both become "\r"; a lone "\r" is kept. Example: "A\r\nB\nC" becomes
			// "A\rB\rC".
			return s.replaceAll("\\r?\\n", "\r");
		}
	}


	/**
	 * Leaves plugin null, while the asynchronous path reads its executor through plugin.
	 */
	public Hl7Provider() {
		//Do not use this one
		this.plugin = null;
	}


	public Hl7Provider(Hl7Plugin plugin) {
		this.plugin = plugin;
	}


	/**
	 * Send the HL7 message and waits for a returned acknowledge message or until the timeout expires.<br> 
	 * The connection will be immediately closed by the client.<br>
	 * <br>
	 * Note that in case there is an application error === a clean message === no exception will be thrown.<br>
	 * 
	 * @sample
	 * var con = plugins.hl7;
	 * try {
	 * 		var response = con.sendAndRetrieve("MSH|...");
	 * } catch (e) {
	 * 		application.output(e.js_getMessage(), LOGGINGLEVEL.ERROR);
	 * }
	 * 
	 * Asynchronous operation:
	 * con.sendAndRetrieve("MSH|...", hl7_response);
	 * function hl7_response(msg, ex) {
	 *     //Do something with the result: msg or the thrown exception
	 * }
	 *
	 * @param msg the HL7 message (usually, MSH|... , trailing characters will be added during transmission)
	 * @return either the message header if everything went fine; 
	 * 		   or a standard error message wrapped in your exception.<br>
	 * 		   the end of line chosen is \r not \n
	 * 
	 * @throws Hl7Exception Thrown in case we could not retrieve a valid acknowledge messages. 
	 */
	public String js_sendAndRetrieve(final String msg) throws Hl7Exception {
		return js_sendAndRetrieve(msg, null);
	}


	/**
	 * Send the HL7 message and waits for a returned acknowledge message or until the timeout expires.<br> 
	 * The connection will be immediately closed by the client.<br>
	 * <br>
	 * Note that in case there is an application error === a clean message === no exception will be thrown.<br>
	 * 
	 * @sampleAsyncCall
	 * con.sendAndRetrieve("MSH|...", hl7_response);
	 * function hl7_response(msg, ex) {
	 *     //Do something with the result: msg or the thrown exception
	 * }
	 *
	 * @param msg the HL7 message (usually, MSH|... , trailing characters will be added during transmission)
	 * @param f asynchronous callback method (the function will receive, in this order the response message, 
	 *                 then an exception).<br>
	 * 				the end of line chosen is \r not \n
	 * 
	 * @throws Hl7Exception Thrown when called synchronously only (== no function supplied). 
	 */
	public String js_sendAndRetrieve(final String msg, final Function f) throws Hl7Exception {
		// A message made only of whitespace is rejected, because isEmpty trims.
		if (Helper.isEmpty(msg)) {
			throw new Hl7Exception(new IllegalArgumentException("You must provide a message"));
		}
		
		if (Helper.isEmpty(server)) {
			throw new Hl7Exception(new IllegalArgumentException("No server has been configured"));
		}
		
		// Checked by length rather than Helper.isEmpty, which trims and would reject the default
		// vertical-tab start pattern and the default terminator, both made of whitespace.
		if (endingPattern == null || endingPattern.length() == 0) {
			throw new Hl7Exception(new IllegalArgumentException("No endingPattern has been configured"));
		}
		if (startPattern == null || startPattern.length() == 0) {
			throw new Hl7Exception(new IllegalArgumentException("No startPattern has been configured"));
		}
		
		if (port <= 0) {
			throw new Hl7Exception(new IllegalArgumentException("No port has been configured or undefined port"));
		}
		
		//Don't save 'f' directly
		if (f != null) {
			try {
				func = new FunctionDefinition(f);
			} catch (Exception ex) {
				func = null;
			}
		}
		else {
			func = null;
		}
		
		String response = null;
		Connector connector = new Connector(msg);
		// Returns null at once; the result arrives through the callback on an executor thread.
		if (func != null) {
			//Asynchronous mode
			plugin.getApp().getExecutor().execute(connector);
		}
		else {
			// Runs on the caller's thread, which blocks for up to retries × (connect time + read
			// timeouts).
			connector.run();
			response = connector.getResponse();
			if (response == null) {
				Hl7Exception ex = connector.getException();
				// No recorded error but no response means every reply was no longer than the
				// terminator.
				throw ex != null ? ex : new Hl7Exception("No valid response received");
			}
		}
		
		return response;
	}

	
	
	/**
	 * Obtain the plugin's version number.
	 * 
	 * @sample var version = plugins.hl7.getVersion();
	 */
	public String js_getVersion() {
		return Helper.getString("plugin.version");
	}


	/**
	 * Retrieve the remote server.
	 * 
	 * @sample var server = plugins.hl7.getServer();
	 */
	public String js_getServer() {
		return server;
	}

	/**
	 * Set the remote server.
	 * 
	 * @sample plugins.hl7.setServer("hl7server.example");
	 */
	public void js_setServer(String server) {
		this.server = server;
	}

	/**
	 * Retrieve the remote port.
	 * 
	 * @sample var port = plugins.hl7.getPort();
	 */
	public int js_getPort() {
		return port;
	}

	/**
	 * Set the remote port.
	 * 
	 * @sample plugins.hl7.setPort(1400);
	 */
	public void js_setPort(int port) {
		this.port = port;
	}

	/**
	 * Retrieve the string that marks the end of a message.
	 * 
	 * @sample var endingPattern = plugins.hl7.getEndingPattern();
	 */
	public String js_getEndingPattern() {
		return endingPattern;
	}

	/**
	 * Set the string that marks the end of a message.
	 * 
	 * @sample plugins.hl7.setEndingPattern("\r\n");
	 */
	public void js_setEndingPattern(String endingPattern) {
		this.endingPattern = endingPattern;
	}

	/**
	 * Retrieve the string that marks the start of a message.
	 * 
	 * @sample var startPattern = plugins.hl7.getStartPattern();
	 */
	public String js_getStartPattern() {
		return startPattern;
	}

	/**
	 * Set the string that marks the start of a message.
	 * 
	 * @sample plugins.hl7.setStartPattern("#B");
	 */
	public void js_setStartPattern(String startPattern) {
		this.startPattern = startPattern;
	}

	/**
	 * Retrieve the set communication timeout (in ms).
	 * 
	 * @sample var timeout = plugins.hl7.getTimeout();
	 */
	public int js_getTimeout() {
		return timeout;
	}

	/**
	 * Set the allowed communication timeout.
	 * 
	 * @sample plugins.hl7.setTimeout(5000);
	 */
	public void js_setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Retrieve the maximum number of retries.
	 * 
	 * @sample var retries = plugins.hl7.getRetries();
	 */
	public int js_getRetries() {
		return retries;
	}

	/**
	 * Set the maximum automatic number of retries.
	 * 
	 * @sample plugins.hl7.setRetries(3);
	 */
	public void js_setRetries(int retries) {
		this.retries = retries;
	}


	//------- IScriptObject

	public Class[] getAllReturnedTypes() {
		// Lets scripts see Hl7Exception as a returned type.
		return new Class[] { Hl7Exception.class };
	}


	public String[] getParameterNames(String methodName) {
		return Helper.getStrings("parameters." + methodName);
	}


	/**
	 * A sample is only built when a tooltip exists; the sample text is appended under a "//
	 * tooltip:" line.
	 */
	public String getSample(String methodName) {
		String retour = null;
		String tooltip = getToolTip(methodName);
		if (Helper.isNotEmpty(tooltip)) {
			retour = "// " + tooltip + ":\n\t";
		}
		String plus = Helper.getString("sample." + methodName);
		if (Helper.isNotEmpty(retour) && Helper.isNotEmpty(plus)) {
			retour += plus;
		}
		return retour;
	}


	public String getToolTip(String methodName) {
		return Helper.getString("tooltip." + methodName);
	}


	public boolean isDeprecated(String methodName) {
		return false;
	}
}

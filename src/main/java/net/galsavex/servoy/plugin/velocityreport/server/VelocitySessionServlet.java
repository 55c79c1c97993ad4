package net.galsavex.servoy.plugin.velocityreport.server;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * The velocity-session/ endpoint of the web application: answers "true" when the session id in
 * parameter sessionId belongs to a live HTTP session of this web application, else "false". As a
 * session listener of the web application it keeps the ids of the live sessions.
 */
public class VelocitySessionServlet extends HttpServlet implements HttpSessionListener {

	private static final long serialVersionUID = 1L;

	private static final Set<String> live = ConcurrentHashMap.newKeySet();

	@Override
	public void sessionCreated(HttpSessionEvent se) {
		live.add(se.getSession().getId());
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent se) {
		live.remove(se.getSession().getId());
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String id = req.getParameter("sessionId");
		resp.setContentType("text/plain");
		resp.getWriter().print(id != null && live.contains(id));
	}
}

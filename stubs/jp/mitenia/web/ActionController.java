/*
 * Stand-in for the maker's jp.mitenia.web library (not available), written from its callers in SQL4G.
 */
package jp.mitenia.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import jp.mitenia.file.common.Attributes;
import jp.mitenia.sql.exception.LSSQLException;

import org.apache.log4j.Logger;
import org.apache.velocity.app.VelocityEngine;

/**
 * The servlet that keeps the pages of each session and calls their methods.
 * <p>
 * Request parameters:
 * <ul>
 * <li>none of the below: a new subsession (a browser window) with a new page of DefaultPageClassName, shown</li>
 * <li>_sbsid: the subsession; _apid: the page or dialog in it (default: the subsession's first page)</li>
 * <li>_page (with _sbsid): a new page or dialog of that class, shown unless _method is given;
 *     _parent: the id of the page opening the dialog; the parameters not starting with "_" are its arguments</li>
 * <li>_method: the public method to call; its parameters are filled by type: a Map gets the parameters not
 *     starting with "_", Attributes an Attributes, the response itself, String and boolean the "_arg" values
 *     in order</li>
 * <li>_seq: the page's sequence (passed through); _ajax: the caller wants a JSON answer on errors</li>
 * </ul>
 * Before the method the request is bound into the page's WebTreeModel and WebDataTable fields, unless the method
 * carries @ActionPage.DefaultCheckReqest(isEnabled=false). A method that writes nothing gets show().
 */
@SuppressWarnings("serial")
public class ActionController extends HttpServlet {
	public static final String P_SUBSESSION = "_sbsid";
	public static final String P_PAGE = "_apid";
	public static final String P_METHOD = "_method";
	public static final String P_NEW_PAGE = "_page";
	public static final String P_PARENT = "_parent";
	public static final String P_ARG = "_arg";
	public static final String P_AJAX = "_ajax";

	private static final String SA_SESSION_PAGES = ActionController.class.getName() + ".sessionPages";
	private static Logger logger = Logger.getLogger(ActionController.class);

	/** Class name of the page a new subsession starts with. */
	public String DefaultPageClassName;

	private VelocityEngine velocityEngine;

	/** The pages of one browser window. */
	static class Subsession implements Serializable {
		String id;
		String firstPageId;
		int lastPageId = 0;
		HashMap<String, ActionPage> pages = new HashMap<String, ActionPage>();
	}

	/** The subsessions of one HTTP session. */
	static class SessionPages implements Serializable {
		int lastSubsessionId = 0;
		HashMap<String, Subsession> subsessions = new HashMap<String, Subsession>();
	}

	/** Makes the Velocity engine the pages render with. */
	public VelocityEngine getVelocityEngine(Properties p) throws Exception {
		VelocityEngine ve = new VelocityEngine();
		ve.init(p);
		velocityEngine = ve;
		return ve;
	}

	/** The engine made by getVelocityEngine(Properties) (SQL4GServlet.init). */
	VelocityEngine getVelocityEngine() {
		return velocityEngine;
	}

	/** The connection of a page's request; the application overrides it. */
	public Connection getConnection(HttpServletRequest request) throws LSSQLException {
		throw new LSSQLException(new SQLException("no connection"));
	}

	/** Called for the first request of an HTTP session. */
	protected void onStartNewSession(HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		TrackingResponse res = new TrackingResponse(response);
		request.setAttribute(ActionPage.RA_CONTROLLER, this);
		HttpSession session = request.getSession(true);
		SessionPages sp;
		try {
			synchronized (session) {
				sp = (SessionPages) session.getAttribute(SA_SESSION_PAGES);
				if (sp == null) {
					onStartNewSession(request, res);
					sp = new SessionPages();
					session.setAttribute(SA_SESSION_PAGES, sp);
				}
			}
		} catch (Exception x) {
			throw new ServletException(x);
		}

		String sbsid = request.getParameter(P_SUBSESSION);
		Subsession sub;
		synchronized (sp) {
			if (sbsid == null) {
				sub = new Subsession();
				sub.id = String.valueOf(++sp.lastSubsessionId);
				sp.subsessions.put(sub.id, sub);
			} else {
				sub = sp.subsessions.get(sbsid);
			}
		}
		if (sub == null) {
			res.sendError(HttpServletResponse.SC_GONE, "The session has expired. Reload the page.");
			return;
		}
		synchronized (sub) {
			dispatch(sub, request, res);
		}
	}

	private void dispatch(Subsession sub, HttpServletRequest request, TrackingResponse res)
			throws ServletException, IOException {
		boolean ajax = request.getParameter(P_AJAX) != null;
		String methodName = request.getParameter(P_METHOD);
		ActionPage page = null;
		try {
			String className = request.getParameter(P_NEW_PAGE);
			if (sub.firstPageId == null) {
				page = newPage(sub, DefaultPageClassName, null, request, res);
				sub.firstPageId = page.pageId;
			} else if (className != null) {
				ActionPage parent = sub.pages.get(request.getParameter(P_PARENT));
				page = newPage(sub, className, parent, request, res);
			} else {
				String apid = request.getParameter(P_PAGE);
				page = sub.pages.get(apid == null ? sub.firstPageId : apid);
				if (page == null) {
					res.sendError(HttpServletResponse.SC_GONE, "The page has been closed: " + apid);
					return;
				}
				bind(page, request, res);
			}

			Method m = methodName == null ? null : findMethod(page.getClass(), methodName);
			if (methodName != null && m == null) {
				throw new NoSuchMethodException(page.getClass().getName() + "." + methodName);
			}
			ActionPage.DefaultCheckReqest dcr = m == null ? null : m.getAnnotation(ActionPage.DefaultCheckReqest.class);
			if (dcr == null || dcr.isEnabled()) {
				page.checkRequest();
			}
			if (m != null) {
				m.invoke(page, arguments(m, request, res));
			}
			if (!res.written) {
				page.show();
			}
		} catch (Throwable t) {
			if (t instanceof InvocationTargetException) {
				t = t.getCause();
			}
			logger.error("dispatch failed: " + methodName, t);
			if (res.isCommitted()) {
				return;
			}
			res.reset();
			String message = t.getMessage() != null ? t.getMessage() : t.toString();
			if (ajax && page != null) {
				try {
					page.bind(request, res);
					page.writeAjaxExceptionResponse(message);
				} catch (Exception x) {
					throw new ServletException(x);
				}
			} else {
				res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				res.setContentType("text/html;charset=UTF-8");
				PrintWriter w = res.getWriter();
				w.write("<html><body><h3>Error</h3><pre>" + HTML.escape(message) + "</pre></body></html>");
				w.flush();
			}
		}
	}

	/* makes a page or dialog and keeps it in the subsession */
	private ActionPage newPage(Subsession sub, String className, ActionPage parent,
			HttpServletRequest request, HttpServletResponse res) throws Exception {
		Class<?> c = Class.forName(className);
		if (!ActionPage.class.isAssignableFrom(c)) {
			throw new ClassNotFoundException(className + " is not an ActionPage");
		}
		if (parent != null) {
			bind(parent, request, res);
			request.setAttribute(ActionPage.RA_PARENT_PAGE, parent);
		}
		request.setAttribute(ActionPage.RA_PARENT_ARGS, new HashMap<String, Serializable>(parameters(request)));
		Constructor<?> k = c.getConstructor(HttpServletRequest.class, HttpServletResponse.class);
		ActionPage page = (ActionPage) k.newInstance(request, res);
		page.subsessionId = sub.id;
		page.pageId = String.valueOf(++sub.lastPageId);
		page.bind(request, res);
		sub.pages.put(page.pageId, page);
		return page;
	}

	/* the page gets the request; a dialog's parents too, since the dialog calls them */
	private void bind(ActionPage page, HttpServletRequest request, HttpServletResponse res) {
		for (ActionPage p = page; p != null; p = p instanceof DefaultDialog ? ((DefaultDialog<?>) p).parentPage : null) {
			p.bind(request, res);
		}
	}

	/** Forgets a closed dialog. */
	static void removePage(HttpServletRequest request, ActionPage page) {
		SessionPages sp = (SessionPages) request.getSession().getAttribute(SA_SESSION_PAGES);
		Subsession sub = sp == null ? null : sp.subsessions.get(page.subsessionId);
		if (sub != null) {
			sub.pages.remove(page.pageId);
		}
	}

	/* the public method of that name (no called name is overloaded) */
	private static Method findMethod(Class<?> c, String name) {
		for (Method m : c.getMethods()) {
			if (m.getName().equals(name) && m.getDeclaringClass() != Object.class) {
				return m;
			}
		}
		return null;
	}

	private static Object[] arguments(Method m, HttpServletRequest request, HttpServletResponse res) {
		String[] args = request.getParameterValues(P_ARG);
		Class<?>[] types = m.getParameterTypes();
		Object[] values = new Object[types.length];
		int next = 0;
		for (int i = 0; i < types.length; i++) {
			Class<?> t = types[i];
			if (t == Attributes.class) {
				values[i] = new Attributes();
			} else if (Map.class.isAssignableFrom(t)) {
				values[i] = parameters(request);
			} else if (t.isAssignableFrom(HttpServletResponse.class)) {
				values[i] = res;
			} else if (t == String.class || t == boolean.class) {
				String s = args != null && next < args.length ? args[next] : null;
				next++;
				values[i] = t == boolean.class ? Boolean.valueOf(s) : s;
			}
		}
		return values;
	}

	/** The request's parameters not starting with "_" (first values; the upload request has no parameter map). */
	static HashMap<String, String> parameters(HttpServletRequest request) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (Enumeration<?> e = request.getParameterNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			if (!name.startsWith("_")) {
				map.put(name, request.getParameter(name));
			}
		}
		return map;
	}

	/** Notes whether a method wrote the response itself. */
	static class TrackingResponse extends HttpServletResponseWrapper {
		boolean written = false;

		TrackingResponse(HttpServletResponse response) {
			super(response);
		}

		public ServletOutputStream getOutputStream() throws IOException {
			written = true;
			return super.getOutputStream();
		}

		public PrintWriter getWriter() throws IOException {
			written = true;
			return super.getWriter();
		}

		public void sendError(int sc) throws IOException {
			written = true;
			super.sendError(sc);
		}

	}
}

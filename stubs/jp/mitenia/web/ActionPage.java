/*
 * Stand-in for the maker's jp.mitenia.web library (not available), written from its callers in SQL4G.
 */
package jp.mitenia.web;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.json.JSONObject;

/**
 * A page (or dialog) kept in the session by ActionController.
 * Its public fields are the Velocity context of its template; its public methods are called by "_method".
 */
public class ActionPage implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Turns off the binding of the request into the page's tables and trees before the method runs. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface DefaultCheckReqest {
		boolean isEnabled() default true;
	}

	/** A String field is HTML-escaped in the template context unless isEscapeString is false. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface EscapeString {
		boolean isEscapeString() default true;
	}

	/** Request attribute: the arguments a dialog is opened with (HashMap<String,Serializable>). */
	public static final String RA_PARENT_ARGS = ActionPage.class.getName() + ".parentArgs";
	/** Request attribute: the page that opens a dialog. */
	static final String RA_PARENT_PAGE = ActionPage.class.getName() + ".parentPage";
	/** Request attribute: the ActionController serving the request. */
	static final String RA_CONTROLLER = ActionPage.class.getName() + ".controller";

	protected transient HttpServletRequest request;
	protected transient HttpServletResponse response;
	protected transient Logger logger = Logger.getLogger(getClass());

	/* set by the controller */
	String pageId;
	String subsessionId;
	int sequence = 0;

	private String templateName;

	public ActionPage() {
	}

	public ActionPage(HttpServletRequest request, HttpServletResponse response) {
		bind(request, response);
	}

	/** Gives the page the current request. */
	void bind(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
		if (logger == null) {
			logger = Logger.getLogger(getClass());
		}
	}

	ActionController getController() {
		return (ActionController) request.getAttribute(RA_CONTROLLER);
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	/** Not used by the stand-in: every page answers both page requests and Ajax requests (ls.ajax). */
	public void setUseAjax(boolean useAjax) {
	}

	/** Not used by the stand-in: the "_seq" of a request is not checked against the page's. */
	public void setStrictSession(boolean strictSession) {
	}

	public Object getSessionAttribute(String name) {
		return request.getSession().getAttribute(name);
	}

	public void setSessionAttribute(String name, Object value) {
		request.getSession().setAttribute(name, value);
	}

	public void removeSessionAttribute(String name) {
		request.getSession().removeAttribute(name);
	}

	/** Binds the request into the page's public WebTreeModel and WebDataTable fields. */
	void checkRequest() {
		for (Field f : getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			Object v;
			try {
				v = f.get(this);
			} catch (IllegalAccessException x) {
				continue;
			}
			if (v instanceof WebTreeModel) {
				((WebTreeModel) v).name = f.getName();
				((WebTreeModel) v).checkRequest(request);
			} else if (v instanceof WebDataTable) {
				((WebDataTable<?>) v).name = f.getName();
				((WebDataTable<?>) v).checkRequest(request);
			}
		}
	}

	/** Renders the page's template with its public fields. */
	public void show() throws Exception {
		sequence++;
		VelocityContext context = new VelocityContext();
		putFields(context);
		fillContext(context);
		response.setContentType("text/html;charset=UTF-8");
		Writer w = response.getWriter();
		getController().getVelocityEngine().mergeTemplate(templateName, "UTF-8", context, w);
		w.flush();
	}

	/** The public fields, Strings escaped unless @EscapeString(isEscapeString=false), and the page's ids. */
	void putFields(VelocityContext context) throws IllegalAccessException {
		for (Field f : getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			context.put(f.getName(), fieldValue(f));
		}
		context.put("lsSubsessionId", subsessionId);
		context.put("lsPageId", pageId);
		context.put("lsSequence", String.valueOf(sequence));
	}

	private Object fieldValue(Field f) throws IllegalAccessException {
		Object v = f.get(this);
		if (v instanceof String) {
			EscapeString es = f.getAnnotation(EscapeString.class);
			if (es == null || es.isEscapeString()) {
				v = HTML.escape((String) v);
			}
		}
		return v;
	}

	/** Adds what a kind of page shows beyond its fields. */
	void fillContext(VelocityContext context) throws Exception {
	}

	public void writeAjaxResponse() throws Exception {
		writeAjaxEnvelope(null, true);
	}

	public void writeAjaxResponse(String result) throws Exception {
		writeAjaxEnvelope(result, true);
	}

	public void writeAjaxResponse(JSONObject result) throws Exception {
		writeAjaxEnvelope(result, true);
	}

	/** withFields false: the page's fields are not sent (and so not updated in the browser). */
	public void writeAjaxResponse(JSONObject result, boolean withFields) throws Exception {
		writeAjaxEnvelope(result, withFields);
	}

	/** The browser shows the message as an error. */
	public void writeAjaxExceptionResponse(String message) throws Exception {
		JSONObject envelope = new JSONObject();
		envelope.put("error", message == null ? "" : message);
		writeJson(envelope);
	}

	/* {"result": ..., "fields": {public simple fields}} */
	private void writeAjaxEnvelope(Object result, boolean withFields) throws Exception {
		JSONObject envelope = new JSONObject();
		if (result != null) {
			envelope.put("result", result);
		}
		if (withFields) {
			JSONObject fields = new JSONObject();
			for (Field f : getClass().getFields()) {
				Class<?> t = f.getType();
				if (Modifier.isStatic(f.getModifiers())
						|| !(t == String.class || t.isPrimitive() || Number.class.isAssignableFrom(t) || t == Boolean.class)) {
					continue;
				}
				Object v = fieldValue(f);
				fields.put(f.getName(), v == null ? JSONObject.NULL : v);
			}
			envelope.put("fields", fields);
		}
		writeJson(envelope);
	}

	private void writeJson(JSONObject json) throws IOException {
		response.setContentType("application/json;charset=UTF-8");
		Writer w = response.getWriter();
		w.write(json.toString());
		w.flush();
	}

	/** A client application started by DefaultJNLP was cancelled (it calls this on the page that wrote it). */
	public void onJavaAppCancel() {
		try {
			response.setContentType("text/plain;charset=UTF-8");
			Writer w = response.getWriter();
			w.write("cancelOK");
			w.flush();
		} catch (IOException x) {
			logger.debug("onJavaAppCancel: " + x);
		}
	}

	/** The web application's URL that the pages post to. */
	String getWebappUrl() {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
				+ request.getContextPath() + "/";
	}
}

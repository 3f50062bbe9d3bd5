/*
 * Stand-in for the maker's jp.mitenia.web library (not available), written from its callers in SQL4G.
 */
package jp.mitenia.web;

import java.io.Serializable;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.mitenia.file.common.Attributes;
import jp.mitenia.soja.LSJson;

import org.apache.velocity.VelocityContext;

/**
 * A Java Web Start file that starts mainClass with one argument: the JSON of an Attributes telling the
 * application how to call back the page that wrote it (webappUrl, jsessionId, subsessionId, actionPageId,
 * sequence) plus the appParams.
 */
public class DefaultJNLP implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Velocity template of the file. */
	public String templateName;
	public String mainClass;
	public String title;
	/** File name the browser saves. */
	public String jnlpFileName;
	/** Entries added to the Attributes. */
	public Map<String, String> appParams = new LinkedHashMap<String, String>();

	private ActionPage page;

	public DefaultJNLP(ActionPage page) {
		this.page = page;
	}

	/** The Attributes the application gets. */
	Attributes getAttributes() {
		Attributes a = new Attributes();
		a.webappUrl = page.getWebappUrl();
		a.jsessionId = page.getRequest().getSession().getId();
		a.subsessionId = page.subsessionId;
		a.actionPageId = page.pageId;
		a.sequence = String.valueOf(page.sequence);
		for (Map.Entry<String, String> e : appParams.entrySet()) {
			a.put(e.getKey(), e.getValue());
		}
		return a;
	}

	/** Answers the request with the file (as a download). */
	public void write() throws Exception {
		String argument = LSJson.serialize(getAttributes());
		VelocityContext context = new VelocityContext();
		context.put("codebase", page.getWebappUrl());
		context.put("title", HTML.escape(title));
		context.put("mainClass", mainClass);
		// XML text: quotes stay, so that the file shows the JSON as it is
		context.put("argument", argument.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		context.put("jnlpFileName", HTML.escape(jnlpFileName));
		page.getResponse().setContentType("application/x-java-jnlp-file;charset=UTF-8");
		page.getResponse().setHeader("Content-Disposition", "attachment; filename=" + jnlpFileName);
		Writer w = page.getResponse().getWriter();
		page.getController().getVelocityEngine().mergeTemplate(templateName, "UTF-8", context, w);
		w.flush();
	}
}

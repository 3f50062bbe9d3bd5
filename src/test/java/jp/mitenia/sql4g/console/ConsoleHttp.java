package jp.mitenia.sql4g.console;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.mitenia.sql4g.GAdministrator;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONArray;
import org.json.JSONObject;

import appengine.DevServer;
import appengine.LocalAppEngine;

/**
 * The console over HTTP as the pages' JavaScript drives it (common/lsjcontrol.html: ls.exec, ls.ajax,
 * ls.openDialog, ls.tree; the page templates): the browser, its pages and dialogs, and common steps.
 * Test classes extend it and start the console in their @BeforeClass.
 */
public abstract class ConsoleHttp {

	/**
	 * Shared by all tests of a class; stopConsole clears it.
	 */
	static Server server;
	static String base;

	/** The local datastore, the driver, those databases (user admin, password secret) and the console on a free port. */
	static void startConsole(String... databases) throws Exception {
		LocalAppEngine.start();
		Class.forName("jp.mitenia.sql4g.Driver");
		for (String name : databases)
			new GAdministrator(name, "admin", "secret", true);
		// Port 0 lets the server pick a free port; base is built from the port actually bound.
		server = DevServer.start(0);
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	static void stopConsole() throws Exception {
		if (server != null)
			server.stop();
		server = null;
	}

	/* ---------------- the browser ---------------- */

	/** One browser: its JSESSIONID cookie and the last response. */
	static class Browser {
		String cookie, contentType, disposition;
		int status;

		/**
		 * query is appended to base. A non-null post sends a UTF-8 form POST, null a GET. The
		 * session cookie is sent once a JSESSIONID was set.
		 */
		String request(String query, String post) throws IOException {
			HttpURLConnection c = (HttpURLConnection) new URL(base + query).openConnection();
			if (cookie != null)
				c.setRequestProperty("Cookie", cookie);
			if (post != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				c.getOutputStream().write(post.getBytes("UTF-8"));
			}
			status = c.getResponseCode();
			String set = c.getHeaderField("Set-Cookie");
			// Keeps only name=value before the first ';', dropping attributes such as Path.
			if (set != null && set.startsWith("JSESSIONID="))
				cookie = set.split(";")[0];
			// String.valueOf gives "null" for a missing content type, so startsWith and the
			// charset match below never meet null.
			contentType = String.valueOf(c.getContentType());
			disposition = c.getHeaderField("Content-Disposition");
			// A status of 400 and up has its body on the error stream; that stream may be null,
			// which gives an empty body.
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; in != null && (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			Matcher m = Pattern.compile("charset=([\\w-]+)").matcher(contentType);
			// Decoded with the charset named in the content type, UTF-8 when none is named.
			return out.toString(m.find() ? m.group(1) : "UTF-8");
		}
	}

	/** A page or dialog in the browser: its ids (ls.sbsid, ls.pageId, ls.seq), its HTML and its form (ls_form). */
	static class Page {
		final Browser browser;
		String sbsid, apid, seq, html;
		final List<String[]> form = new ArrayList<String[]>();

		Page(Browser browser, String query) throws IOException {
			this.browser = browser;
			String body = browser.request(query, null);
			assertEquals(body, 200, browser.status);
			load(body);
		}

		/** A new browser on the main page. */
		Page() throws IOException {
			this(new Browser(), "");
		}

		void load(String body) {
			html = body;
			// Each id is null when the body lacks its assignment; enc then sends it as empty.
			sbsid = find(body, "ls\\.sbsid = '([^']*)'");
			apid = find(body, "ls\\.pageId = '([^']*)'");
			seq = find(body, "ls\\.seq = '([^']*)'");
			form.clear();
			String f = find(body, "(?s)<form id=\"ls_form\"[^>]*>(.*?)</form>");
			// Input, select and textarea elements; the closing tag is optional, so an input
			// without one matches.
			Matcher m = Pattern.compile("(?s)<(input|select|textarea)\\b([^>]*)>(?:(.*?)</\\1>)?").matcher(f == null ? "" : f);
			while (m.find()) {
				String attrs = m.group(2), name = find(attrs, "name=\"([^\"]*)\""), type = find(attrs, "type=\"(\\w+)\"");
				// Left out as a browser would leave them out: no name, disabled, buttons, and
				// unchecked checkboxes or radios.
				if (name == null || attrs.contains("disabled") || "button".equals(type)
						|| ("checkbox".equals(type) || "radio".equals(type)) && !attrs.contains("checked"))
					continue;
				// The value attribute for an input, the text for a textarea, the selected option
				// for a select; none gives "".
				String value = m.group(1).equals("input") ? find(attrs, "value=\"([^\"]*)\"")
						: m.group(1).equals("textarea") ? m.group(3)
						: find(m.group(3), "<option value=\"([^\"]*)\"[^>]*selected");
				form.add(new String[] { name, unescape(value == null ? "" : value) });
			}
		}

		/** What the user has typed or chosen (null: the field is not sent). */
		void set(String name, String value) {
			// Removes every field of that name, so a name is sent at most once after set.
			for (Iterator<String[]> i = form.iterator(); i.hasNext();)
				if (i.next()[0].equals(name))
					i.remove();
			if (value != null)
				form.add(new String[] { name, value });
		}

		String value(String name) {
			for (String[] p : form)
				if (p[0].equals(name))
					return p[1];
			return null;
		}

		/* ls.params with the form: the ids, the method, then its arguments (name, value, ...) */
		String post(String method, String... args) throws IOException {
			// Form fields with a name among the arguments are left out, so an argument overrides
			// the field.
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < args.length; i += 2)
				names.add(args[i]);
			StringBuilder sb = new StringBuilder();
			for (String[] p : form)
				if (!names.contains(p[0]))
					sb.append(enc(p[0], p[1]));
			sb.append(enc("_sbsid", sbsid)).append(enc("_apid", apid)).append(enc("_seq", seq));
			sb.append(enc("_method", method));
			for (int i = 0; i < args.length; i += 2)
				sb.append(enc(args[i], args[i + 1]));
			// substring(1) drops the leading & that enc puts before each pair.
			String body = browser.request("", sb.substring(1));
			assertEquals(body, 200, browser.status);
			return body;
		}

		/** ls.ajax: the answer {result, fields}. */
		JSONObject ajax(String method, String... args) throws Exception {
			// _ajax=1 asks for a JSON answer; an "error" key in it fails the test.
			String[] a = new String[args.length + 2];
			System.arraycopy(args, 0, a, 0, args.length);
			a[args.length] = "_ajax";
			a[args.length + 1] = "1";
			JSONObject env = new JSONObject(post(method, a));
			assertFalse(env.toString(), env.has("error"));
			return env;
		}

		/** ls.exec: the form submitted; an HTML answer replaces the page. */
		String exec(String method, String... args) throws IOException {
			String body = post(method, args);
			// Only an HTML page (one with ls.pageId) replaces the page. A download or a script
			// leaves the ids and form as they were.
			if (browser.contentType.startsWith("text/html") && body.contains("ls.pageId"))
				load(body);
			return body;
		}

		/** ls.openDialog: the dialog's page in its frame. */
		Page open(String dialogClass, String... args) throws IOException {
			// The dialog shares the session id, is named by its full class name and gets the
			// current page as its parent.
			StringBuilder q = new StringBuilder("?").append(enc("_sbsid", sbsid).substring(1));
			q.append(enc("_page", "jp.mitenia.sql4g.console." + dialogClass)).append(enc("_parent", apid));
			for (int i = 0; i < args.length; i += 2)
				q.append(enc(args[i], args[i + 1]));
			return new Page(browser, q.toString());
		}

		/** The page of one of the main page's tabs (its iframe). */
		Page frame(String pageClass) throws IOException {
			// \b keeps a page class from matching a longer name. The src is HTML-escaped in the
			// page, so it is unescaped before the request.
			String src = find(html, "<iframe[^>]*src=\"([^\"]*_page=jp\\.mitenia\\.sql4g\\.console\\." + pageClass + "\\b[^\"]*)\"");
			assertNotNull(pageClass + " tab", src);
			return new Page(browser, unescape(src));
		}

		/** The id of the tree node of that path ("SQL4G.DB.SCHEMA..."), as last shown. */
		String id(String path) {
			// Pattern.quote because paths contain dots. The last match wins, since tree() appends
			// newer node HTML after the old.
			Matcher m = Pattern.compile("id=\"objectTree_node_(\\d+)\"[^>]*title=\"" + Pattern.quote(path) + "\"").matcher(html);
			String id = null;
			while (m.find())
				id = m.group(1);
			return id;
		}

		/** A click on a node's name (ls.tree.select): the answer of selectNode. */
		JSONObject select(String path) throws Exception {
			String id = id(path);
			assertNotNull("node " + path, id);
			return ajax("selectNode", "objectTree_selectedNodeId", id);
		}

		/** A tree action answered by updateTree (ls.tree.update): the node's new HTML; its selectNodeId is clicked. */
		String tree(String method, String... args) throws Exception {
			JSONObject result = ajax(method, args).getJSONObject("result");
			String nodeHTML = result.getString("nodeHTML");
			// Appended, not replaced: id() finds the newest copy of a node by taking its last
			// match.
			html += nodeHTML;
			if (result.has("selectNodeId"))
				ajax("selectNode", "objectTree_selectedNodeId", result.getString("selectNodeId"));
			return nodeHTML;
		}

		/** A dialog's result script calling parent.refreshTree(id): the tree shown again. */
		String refresh(String script) throws Exception {
			String id = find(script, "refreshTree\\((\\d+)\\)");
			assertNotNull(script, id);
			return tree("refreshTree", "nodeId", id);
		}
	}

	static String find(String s, String regex) {
		Matcher m = Pattern.compile(regex).matcher(s);
		return m.find() ? m.group(1) : null;
	}

	static String enc(String name, String value) {
		try {
			// A null value is sent as empty.
			return "&" + URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (IOException x) {
			throw new RuntimeException(x);
		}
	}

	static String unescape(String s) {
		// &amp; goes last, so "&amp;lt;" becomes "&lt;", not "<".
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	static int count(String s, String part) {
		// Limit -1 keeps trailing empty strings, so a part at the very end counts: count("a<tr>",
		// "<tr>") is 1, not 0.
		return s.split(Pattern.quote(part), -1).length - 1;
	}

	/* ---------------- console steps ---------------- */

	/** A button of a dialog that closes it: the script it runs in the main page. */
	static String closed(Page dialog, String button) throws Exception {
		String body = dialog.exec("dialogButton", "_arg", button);
		// The script is the JSON string literal passed as second argument of dialogClosed;
		// wrapping it in an array lets JSONArray unescape it.
		String quoted = find(body, "parent\\.ls\\.dialogClosed\\('[^']*', (\".*\")\\);");
		assertNotNull("the dialog did not close: " + body, quoted);
		return new JSONArray("[" + quoted + "]").getString(0);
	}

	/** OK refused: the dialog is shown again with the message. */
	static void refused(Page dialog, String message) throws Exception {
		String body = dialog.exec("dialogButton", "_arg", "OK");
		// Refused means the message is shown and the dialog did not close. On failure the body is
		// shown from <body on.
		assertTrue(find(body, "(?s)(<body.*)"), body.contains(message) && !body.contains("parent.ls.dialogClosed("));
	}

	/** DatabaseInfoDialog of the selected database in that mode, OK with the password. */
	static String databaseDialog(Page main, String mode, String password) throws Exception {
		Page dialog = main.open("DatabaseInfoDialog", "mode", mode);
		dialog.set("dialog_0_password", password);
		return closed(dialog, "OK");
	}

	/** A new browser with the database connected and selected. */
	static Page connected(String database) throws Exception {
		Page main = new Page();
		main.select("SQL4G." + database);
		// CONNECT's script names the node to refresh; the refresh brings the database's schemas
		// into html.
		main.refresh(databaseDialog(main, "CONNECT", "secret"));
		return main;
	}
}

package jp.mitenia.sql4g.console;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.mitenia.sql4g.GAdministrator;
import jp.mitenia.sql4g.SQL4GServlet;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import appengine.DevServer;
import appengine.LocalAppEngine;

/**
 * The console's jobs (PROJECT.md C1-C7, C9-C11) over HTTP, sending what the pages' JavaScript sends
 * (common/lsjcontrol.html: ls.exec, ls.ajax, ls.openDialog, ls.tree; the page templates).
 */
public class ConsoleTest {

	static final String NO_CONNECTION = "コネクションの取得に失敗しました。データベースを接続してください。";
	static final String TEXT = "tableInput_0_textArea";

	private static Server server;
	private static String base;

	@BeforeClass
	public static void setUp() throws Exception {
		LocalAppEngine.start();
		Class.forName("jp.mitenia.sql4g.Driver");
		new GAdministrator("CTA", "admin", "secret", true);
		new GAdministrator("CTB", "admin", "secret", true);
		Connection conn = DriverManager.getConnection("sql4g:CTA", "admin", "secret");
		Statement stat = conn.createStatement();
		stat.execute("CREATE TABLE ITEM(ID INT PRIMARY KEY, NAME VARCHAR(20) NOT NULL, PRICE DECIMAL(10, 2))");
		stat.execute("INSERT INTO ITEM VALUES(1, 'pen', 1.50)");
		stat.execute("INSERT INTO ITEM VALUES(2, 'ink', 0.80)");
		stat.execute("CREATE TABLE NUMS AS SELECT X ID FROM SYSTEM_RANGE(1, 250)");
		conn.commit();
		conn.close();
		server = DevServer.start(0);
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	@AfterClass
	public static void tearDown() throws Exception {
		if (server != null)
			server.stop();
	}

	/* ---------------- the browser ---------------- */

	/** One browser: its JSESSIONID cookie and the last response. */
	static class Browser {
		String cookie, contentType, disposition;
		int status;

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
			if (set != null && set.startsWith("JSESSIONID="))
				cookie = set.split(";")[0];
			contentType = String.valueOf(c.getContentType());
			disposition = c.getHeaderField("Content-Disposition");
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; in != null && (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			Matcher m = Pattern.compile("charset=([\\w-]+)").matcher(contentType);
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
			sbsid = find(body, "ls\\.sbsid = '([^']*)'");
			apid = find(body, "ls\\.pageId = '([^']*)'");
			seq = find(body, "ls\\.seq = '([^']*)'");
			form.clear();
			String f = find(body, "(?s)<form id=\"ls_form\"[^>]*>(.*?)</form>");
			Matcher m = Pattern.compile("(?s)<(input|select|textarea)\\b([^>]*)>(?:(.*?)</\\1>)?").matcher(f == null ? "" : f);
			while (m.find()) {
				String attrs = m.group(2), name = find(attrs, "name=\"([^\"]*)\""), type = find(attrs, "type=\"(\\w+)\"");
				if (name == null || attrs.contains("disabled") || "button".equals(type)
						|| ("checkbox".equals(type) || "radio".equals(type)) && !attrs.contains("checked"))
					continue;
				String value = m.group(1).equals("input") ? find(attrs, "value=\"([^\"]*)\"")
						: m.group(1).equals("textarea") ? m.group(3)
						: find(m.group(3), "<option value=\"([^\"]*)\"[^>]*selected");
				form.add(new String[] { name, unescape(value == null ? "" : value) });
			}
		}

		/** What the user has typed or chosen (null: the field is not sent). */
		void set(String name, String value) {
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
			String body = browser.request("", sb.substring(1));
			assertEquals(body, 200, browser.status);
			return body;
		}

		/** ls.ajax: the answer {result, fields}. */
		JSONObject ajax(String method, String... args) throws Exception {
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
			if (browser.contentType.startsWith("text/html") && body.contains("ls.pageId"))
				load(body);
			return body;
		}

		/** ls.openDialog: the dialog's page in its frame. */
		Page open(String dialogClass, String... args) throws IOException {
			StringBuilder q = new StringBuilder("?").append(enc("_sbsid", sbsid).substring(1));
			q.append(enc("_page", "jp.mitenia.sql4g.console." + dialogClass)).append(enc("_parent", apid));
			for (int i = 0; i < args.length; i += 2)
				q.append(enc(args[i], args[i + 1]));
			return new Page(browser, q.toString());
		}

		/** The page of one of the main page's tabs (its iframe). */
		Page frame(String pageClass) throws IOException {
			String src = find(html, "<iframe[^>]*src=\"([^\"]*_page=jp\\.mitenia\\.sql4g\\.console\\." + pageClass + "\\b[^\"]*)\"");
			assertNotNull(pageClass + " tab", src);
			return new Page(browser, unescape(src));
		}

		/** The id of the tree node of that path ("SQL4G.DB.SCHEMA..."), as last shown. */
		String id(String path) {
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
			return "&" + URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (IOException x) {
			throw new RuntimeException(x);
		}
	}

	static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	static int count(String s, String part) {
		return s.split(Pattern.quote(part), -1).length - 1;
	}

	/* ---------------- console steps ---------------- */

	/** A button of a dialog that closes it: the script it runs in the main page. */
	static String closed(Page dialog, String button) throws Exception {
		String body = dialog.exec("dialogButton", "_arg", button);
		String quoted = find(body, "parent\\.ls\\.dialogClosed\\('[^']*', (\".*\")\\);");
		assertNotNull("the dialog did not close: " + body, quoted);
		return new JSONArray("[" + quoted + "]").getString(0);
	}

	/** OK refused: the dialog is shown again with the message. */
	static void refused(Page dialog, String message) throws Exception {
		String body = dialog.exec("dialogButton", "_arg", "OK");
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
		main.refresh(databaseDialog(main, "CONNECT", "secret"));
		return main;
	}

	/** A page of 100 rows numbered first..last out of 250 (SQL Window and Table Viewer). */
	static void assertRows(JSONObject env, int first, int last) throws Exception {
		JSONObject result = env.getJSONObject("result");
		String body = result.getString("result_body");
		assertEquals("250", result.getString("result_count"));
		assertEquals(last - first + 1, count(body, "<tr>"));
		assertTrue(body, body.startsWith("<tr><th>" + first + "</th><td>" + first + "</td></tr>"));
		assertTrue(body, body.endsWith("<tr><th>" + last + "</th><td>" + last + "</td></tr>"));
	}

	/* ---------------- the jobs ---------------- */

	/** C1: the tree SQL4G with a node per database, the tabs (SQL Window and Table Viewer their own pages), the menu. */
	@Test
	public void mainPage() throws Exception {
		Page main = new Page();
		assertNotNull(main.id("SQL4G"));
		assertNotNull(main.id("SQL4G.CTA"));
		assertNotNull(main.id("SQL4G.CTB"));
		for (String tab : new String[] { "Top", "SQL Window", "Table Viewer", "SQL Grammar", "Log Viewer" })
			assertTrue(tab, main.html.contains(">" + tab + "<"));
		assertTrue(main.html.contains("javascript:refreshTree();") && main.html.contains("SQL4G Database Administrator"));
		assertEquals("", main.frame("SqlWindowPage").value(TEXT));
		// the main page's _tableViewerLoad calls the Table Viewer's loadTable
		assertNotNull(find(main.frame("TableViewerPage").html, "(function loadTable\\b)"));
	}

	/** C2: DatabaseInfoDialog CREATE refuses a mismatched confirmation, an empty name and a used name; OK creates it. */
	@Test
	public void createDatabase() throws Exception {
		Page main = new Page();
		Page dialog = main.open("DatabaseInfoDialog", "mode", "CREATE");
		String[][] refused = { { "ctnew", "secret", "other", "パスワードとパスワード(確認)が一致しません。" },
				{ "", "secret", "secret", "データベース名を入力してください。" },
				{ "cta", "secret", "secret", "データベース名[CTA]は使われています." } };
		for (String[] r : refused) {
			dialog.set("dialog_0_databaseName", r[0]);
			dialog.set("dialog_0_userId", "admin");
			dialog.set("dialog_0_password", r[1]);
			dialog.set("dialog_0_confirmPassword", r[2]);
			refused(dialog, r[3]);
		}
		dialog.set("dialog_0_databaseName", "ctnew");
		String script = closed(dialog, "OK");
		assertTrue(script, script.contains("parent.msg.info('データベース名[CTNEW]を作成しました.'"));
		main.refresh(script);
		assertNotNull(main.id("SQL4G.CTNEW.INFORMATION_SCHEMA"));
		Connection conn = DriverManager.getConnection("sql4g:CTNEW", "admin", "secret");
		conn.close();
	}

	/** C3: connect (wrong, then right password), disconnect, shutdown, startup, refresh of the database list. */
	@Test
	public void connectAndManageDatabase() throws Exception {
		Page main = new Page();
		String cta = main.id("SQL4G.CTA");
		// "+" of a database without children: the page answers its id and the browser opens CONNECT
		assertEquals(cta, main.ajax("objectTree_onExpand", "nodeId", cta).getString("result"));
		Page dialog = main.open("DatabaseInfoDialog", "mode", "CONNECT");
		assertEquals("CTA", dialog.value("dialog_0_databaseName"));
		assertEquals("admin", dialog.value("dialog_0_userId"));
		dialog.set("dialog_0_password", "wrong");
		refused(dialog, "Wrong user name or password");
		dialog.set("dialog_0_password", "secret");
		main.refresh(closed(dialog, "OK"));
		for (String path : new String[] { "SQL4G.CTA.PUBLIC", "SQL4G.CTA.PUBLIC.TABLE", "SQL4G.CTA.PUBLIC.TABLE.ITEM",
				"SQL4G.CTA.INFORMATION_SCHEMA.SYSTEM TABLE.TABLES" })
			assertNotNull(path, main.id(path));

		String node = main.tree("disconnectDatabase");
		assertTrue(node, node.contains("title=\"SQL4G.CTA\"") && !node.contains("SQL4G.CTA.PUBLIC"));

		String[][] modes = { { "SHUTDOWN", "データベース[CTA]を停止しました." }, { "STARTUP", "データベース[CTA]の起動が完了しました." } };
		for (String[] m : modes) {
			String script = databaseDialog(main, m[0], "secret");
			assertTrue(script, script.contains("parent.msg.info('" + m[1] + "'"));
			assertTrue(main.refresh(script).contains("title=\"SQL4G.CTA\""));
		}

		new GAdministrator("CTLATE", "admin", "secret", true).getConnection().close();
		assertNull(main.id("SQL4G.CTLATE"));
		main.tree("refreshDatabaseList");
		assertNotNull(main.id("SQL4G.CTLATE"));
	}

	/** C4: selecting a table node fills the column grid and loads the Table Viewer. */
	@Test
	public void tableColumns() throws Exception {
		Page main = connected("CTA");
		String script = main.select("SQL4G.CTA.PUBLIC.TABLE.ITEM").getString("result");
		assertTrue(script, script.contains("'columnGridTitle', 'CTA.PUBLIC.ITEM'"));
		assertTrue(script, script.contains("<th>1</th><td>ID</td><td>INTEGER</td><td>10</td><td>0</td><td>NOT NULL</td>"));
		assertTrue(script, script.contains("<th>2</th><td>NAME</td><td>VARCHAR</td><td>20</td><td>0</td><td>NOT NULL</td>"));
		assertTrue(script, script.contains("<th>3</th><td>PRICE</td><td>DECIMAL</td><td>10</td><td>2</td><td></td>"));
		assertTrue(script, script.contains("_tableViewerLoad('CTA','PUBLIC','ITEM')"));
		// what the script calls is in the main page
		for (String name : new String[] { "function _tableViewerLoad\\b", "function ajaxOnSelectionTreeNode\\b",
				"columnGrid\\s*=", "id=\"columnGridTitle\"", "id=\"columnGridBody\"" })
			assertNotNull(name, find(main.html, "(" + name + ")"));
	}

	/** C5: SQL Window: statements and their messages, rows, paging, a bad statement, Clear, no connection. */
	@Test
	public void sqlWindow() throws Exception {
		Page main = new Page();
		Page sql = main.frame("SqlWindowPage");
		sql.set(TEXT, "SELECT 1");
		assertEquals(NO_CONNECTION, sql.ajax("executeSQL").getJSONObject("fields").getString("errorMessage"));

		main.select("SQL4G.CTB");
		main.refresh(databaseDialog(main, "CONNECT", "secret"));
		sql.set(TEXT, "CREATE TABLE T(ID INT PRIMARY KEY, NAME VARCHAR(20));\nINSERT INTO T VALUES(1, 'a');\n"
				+ "INSERT INTO T VALUES(2, 'b'); UPDATE T SET NAME = 'c' WHERE ID = 2; SELECT * FROM T ORDER BY ID");
		JSONObject env = sql.ajax("executeSQL");
		JSONObject fields = env.getJSONObject("fields");
		String message = fields.getString("message");
		assertEquals("", fields.getString("errorMessage"));
		assertEquals(message, 1, count(message, "SQL Statement Executed."));
		assertEquals(message, 2, count(message, "1 Rows Inserted."));
		assertEquals(message, 1, count(message, "1 Rows Updated."));
		assertEquals(message, 1, count(message, "2 Rows Selected."));
		JSONObject result = env.getJSONObject("result");
		assertEquals("2", result.getString("result_count"));
		assertEquals("<tr><th>*</th><th>ID</th><th>NAME</th></tr>", result.getString("result_head"));
		assertEquals("<tr><th>1</th><td>1</td><td>a</td></tr><tr><th>2</th><td>2</td><td>c</td></tr>",
				result.getString("result_body"));

		sql.set(TEXT, "CREATE TABLE BIG AS SELECT X ID FROM SYSTEM_RANGE(1, 250); SELECT * FROM BIG ORDER BY ID");
		assertRows(sql.ajax("executeSQL"), 1, 100);
		assertRows(sql.ajax("paging", "_arg", "next"), 101, 200);
		assertRows(sql.ajax("paging", "_arg", "last"), 201, 250);
		assertRows(sql.ajax("paging", "_arg", "prev"), 101, 200);
		assertRows(sql.ajax("paging", "_arg", "first"), 1, 100);

		sql.set(TEXT, "SELEC * FROM T");
		String error = sql.ajax("executeSQL").getJSONObject("fields").getString("errorMessage");
		assertTrue(error, error.contains("Syntax error in SQL statement"));

		sql.exec("clearSQL");
		assertEquals("", sql.value(TEXT));
		assertFalse(sql.html, sql.html.contains("Syntax error") || sql.html.contains("Rows Selected"));
	}

	/** C6: the Table Viewer loads the table a node selection names and pages through it. */
	@Test
	public void tableViewer() throws Exception {
		Page main = connected("CTA");
		Page viewer = main.frame("TableViewerPage");
		String script = main.select("SQL4G.CTA.PUBLIC.TABLE.NUMS").getString("result");
		Matcher m = Pattern.compile("_tableViewerLoad\\('([^']*)','([^']*)','([^']*)'\\)").matcher(script);
		assertTrue(script, m.find());
		assertRows(viewer.ajax("loadTable", "_arg", m.group(1), "_arg", m.group(2), "_arg", m.group(3)), 1, 100);
		assertRows(viewer.ajax("paging", "_arg", "next"), 101, 200);
		assertRows(viewer.ajax("paging", "_arg", "last"), 201, 250);
		assertRows(viewer.ajax("paging", "_arg", "prev"), 101, 200);
		assertRows(viewer.ajax("paging", "_arg", "first"), 1, 100);
	}

	/** C7: Export dialog: CSV of a schema's table, SCRIPT with DROP and with NODATA, no schema chosen. */
	@Test
	public void export() throws Exception {
		Page main = connected("CTA");
		Page dialog = main.open("ExportDialog");
		String body = dialog.exec("exportRun");
		assertTrue(body, body.contains("エクスポート対象のスキーマを選択してください。"));

		assertNotNull(find(dialog.html, "(<option value=\"PUBLIC\")"));
		dialog.set("dialog_0_schemaSelect", "PUBLIC");
		String tables = dialog.ajax("chengeSchema").getJSONObject("result").getString("table_select");
		assertTrue(tables, tables.contains("<option value=\"ITEM\"") && tables.contains("<option value=\"NUMS\""));
		dialog.set("dialog_0_tableSelect", "ITEM");
		body = dialog.exec("exportRun");
		assertEquals("attachment; filename=ITEM.csv", dialog.browser.disposition);
		assertEquals("\"ID\",\"NAME\",\"PRICE\"\n1,\"pen\",1.50\n2,\"ink\",0.80\n", body.replace("\r\n", "\n"));

		// SCRIPT: radioChange() disables the lists and enables the options
		dialog.set("dialog_0_exportType", "2");
		dialog.set("dialog_0_schemaSelect", null);
		dialog.set("dialog_0_tableSelect", null);
		dialog.set("dialog_0_optionDrop", "true");
		body = dialog.exec("exportRun");
		assertEquals("attachment; filename=SCRIPT.sql", dialog.browser.disposition);
		assertTrue(body, body.contains("DROP TABLE IF EXISTS PUBLIC.ITEM") && body.contains("CREATE CACHED TABLE PUBLIC.ITEM(")
				&& body.contains("INSERT INTO PUBLIC.ITEM(ID, NAME, PRICE) VALUES") && body.contains("(1, 'pen', 1.50)"));
		dialog.set("dialog_0_optionDrop", "false");
		dialog.set("dialog_0_optionNodata", "true");
		body = dialog.exec("exportRun");
		assertTrue(body, body.contains("CREATE CACHED TABLE PUBLIC.ITEM(") && !body.contains("INSERT INTO PUBLIC.ITEM")
				&& !body.contains("DROP TABLE"));
	}

	/** C9: RECOVERY dialog, the console dialog it opens and the RECOVER_<name>.sql download; Close refreshes the tree. */
	@Test
	public void recovery() throws Exception {
		Page main = connected("CTA");
		assertEquals("parent.recovery('CTA');", databaseDialog(main, "RECOVERY", "secret"));
		// recovery('CTA') opens the console (showConsole), whose load script calls recovery('CTA') again
		assertNotNull(find(main.html, "(function showConsole\\b)"));
		Page console = main.open("ConsoleDialog", "title", "Recovery [CTA]", "databaseName", "CTA");
		assertTrue(console.html, console.html.contains("parent.recovery('CTA');"));
		String sql = main.exec("recovery", "startRecovery", "true", "databaseName", "CTA");
		assertEquals("attachment; filename=RECOVER_CTA.sql", main.browser.disposition);
		assertTrue(sql, sql.contains("CREATE CACHED TABLE PUBLIC.ITEM(") && sql.contains(" VALUES(1, 'pen', 1.50);")
				&& sql.contains(" VALUES(2, 'ink', 0.80);"));
		assertTrue(main.refresh(closed(console, "CLOSE")).contains("title=\"SQL4G.CTA\""));
	}

	/** C10: a node appended to the selected node, renamed and deleted. */
	@Test
	public void treeEditing() throws Exception {
		Page main = new Page();
		main.select("SQL4G.CTB");
		main.tree("appendNode", "nodeName", "MEMO");
		main.select("SQL4G.CTB.MEMO");
		main.tree("renameNode", "nodeName", "NOTE");
		assertNotNull(main.id("SQL4G.CTB.NOTE"));
		String node = main.tree("deleteNode");
		assertTrue(node, node.contains("title=\"SQL4G.CTB\"") && !node.contains("NOTE") && !node.contains("MEMO"));
	}

	/** C11: ?checkPoint=true answers and logs its start and end. */
	@Test
	public void checkPoint() throws Exception {
		final StringBuilder log = new StringBuilder();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				log.append(event.getRenderedMessage()).append('\n');
			}

			public boolean requiresLayout() {
				return false;
			}

			public void close() {
			}
		};
		Logger logger = Logger.getLogger(SQL4GServlet.class.getName());
		logger.addAppender(appender);
		try {
			Browser browser = new Browser();
			browser.request("?checkPoint=true", null);
			assertEquals(200, browser.status);
		} finally {
			logger.removeAppender(appender);
		}
		assertTrue(log.toString(), log.indexOf("checkPoint cron start") >= 0
				&& log.indexOf("checkPoint cron end") > log.indexOf("checkPoint cron start"));
	}
}

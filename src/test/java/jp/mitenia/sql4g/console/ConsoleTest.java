/*
 * Drives the SQL4G console's jobs over HTTP the way its page scripts do, using the Page and
 * Browser helpers inherited from ConsoleHttp. Each test opens pages, frames and dialogs, sends
 * ajax or exec requests, and checks the HTML, JSON, script or download that comes back. setUp
 * starts the console with databases CTA and CTB and seeds CTA with ITEM (two rows) and NUMS (250
 * rows). Those databases are shared by the whole class, so what one test creates (CTNEW, CTLATE,
 * CTB's tables T and BIG) stays for the others. recovery drops its own table to leave CTA as
 * seeded.
 */
package jp.mitenia.sql4g.console;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.mitenia.sql4g.GAdministrator;
import jp.mitenia.sql4g.SQL4GServlet;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console's jobs over HTTP, sending what the pages' JavaScript sends
 * (ConsoleHttp).
 */
public class ConsoleTest extends ConsoleHttp {

	/**
	 * The errorMessage that executeSQL answers while no database is connected, as checked in
	 * sqlWindow.
	 */
	static final String NO_CONNECTION = "コネクションの取得に失敗しました。データベースを接続してください。";
	/**
	 * Field id of the SQL Window's text area: set before executeSQL and read back after clearSQL.
	 */
	static final String TEXT = "tableInput_0_textArea";

	@BeforeClass
	public static void setUp() throws Exception {
		// CTA gets the seed tables below, while CTB starts empty for the SQL Window and
		// tree-editing tests.
		startConsole("CTA", "CTB");
		// The same admin/secret user that the dialogs later connect with.
		Connection conn = DriverManager.getConnection("sql4g:CTA", "admin", "secret");
		Statement stat = conn.createStatement();
		stat.execute("CREATE TABLE ITEM(ID INT PRIMARY KEY, NAME VARCHAR(20) NOT NULL, PRICE DECIMAL(10, 2))");
		stat.execute("INSERT INTO ITEM VALUES(1, 'pen', 1.50)");
		stat.execute("INSERT INTO ITEM VALUES(2, 'ink', 0.80)");
		// 250 rows make two full pages of 100 and a last page of 50 (201..250), so every paging
		// direction can be told apart.
		stat.execute("CREATE TABLE NUMS AS SELECT X ID FROM SYSTEM_RANGE(1, 250)");
		// Committing before close makes the seeded rows visible to the console's own connections.
		conn.commit();
		conn.close();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		stopConsole();
	}

	/** A page of 100 rows numbered first..last out of 250 (SQL Window and Table Viewer). */
	static void assertRows(JSONObject env, int first, int last) throws Exception {
		// result_count is the total row count (250), not the number of rows on the page.
		JSONObject result = env.getJSONObject("result");
		String body = result.getString("result_body");
		assertEquals("250", result.getString("result_count"));
		// The header row is in result_head, so each <tr> in the body is one data row; for 101..200
		// that is 100.
		assertEquals(last - first + 1, count(body, "<tr>"));
		// The th is the row number and the td the ID, which match only because the query orders
		// IDs starting at 1, e.g. "<tr><th>101</th><td>101</td></tr>".
		assertTrue(body, body.startsWith("<tr><th>" + first + "</th><td>" + first + "</td></tr>"));
		assertTrue(body, body.endsWith("<tr><th>" + last + "</th><td>" + last + "</td></tr>"));
	}

	/* ---------------- the jobs ---------------- */

	/** The tree SQL4G with a node per database, the tabs (SQL Window and Table Viewer their own pages), the menu. */
	@Test
	public void mainPage() throws Exception {
		Page main = new Page();
		// id(...) is null when the tree has no node with that dotted path.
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

	/** DatabaseInfoDialog CREATE refuses a mismatched confirmation, an empty name and a used name; OK creates it. */
	@Test
	public void createDatabase() throws Exception {
		Page main = new Page();
		// The mode parameter chooses what the DatabaseInfoDialog does on OK.
		Page dialog = main.open("DatabaseInfoDialog", "mode", "CREATE");
		// Each row is name, password, confirmation and the refusal expected; "cta" is refused as
		// the existing CTA, so names are compared after upper-casing.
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
		// After the loop, password and confirmation are both "secret" from the last row, so only
		// the name has to change for OK to succeed.
		dialog.set("dialog_0_databaseName", "ctnew");
		String script = closed(dialog, "OK");
		assertTrue(script, script.contains("parent.msg.info('データベース名[CTNEW]を作成しました.'"));
		// Applying the answered script reloads the tree, where the new database shows its
		// INFORMATION_SCHEMA node.
		main.refresh(script);
		assertNotNull(main.id("SQL4G.CTNEW.INFORMATION_SCHEMA"));
		// Opening a connection proves the database exists with the user entered in the dialog.
		Connection conn = DriverManager.getConnection("sql4g:CTNEW", "admin", "secret");
		conn.close();
	}

	/** Connect (wrong, then right password), disconnect, shutdown, startup, refresh of the database list. */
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
		// A wrong password is refused and the dialog stays open, so the same dialog is retried
		// below.
		refused(dialog, "Wrong user name or password");
		dialog.set("dialog_0_password", "secret");
		main.refresh(closed(dialog, "OK"));
		for (String path : new String[] { "SQL4G.CTA.PUBLIC", "SQL4G.CTA.PUBLIC.TABLE", "SQL4G.CTA.PUBLIC.TABLE.ITEM",
				"SQL4G.CTA.INFORMATION_SCHEMA.SYSTEM TABLE.TABLES" })
			assertNotNull(path, main.id(path));

		// tree(...) answers the node's HTML; once disconnected, CTA keeps its node but loses its
		// children.
		String node = main.tree("disconnectDatabase");
		assertTrue(node, node.contains("title=\"SQL4G.CTA\"") && !node.contains("SQL4G.CTA.PUBLIC"));

		// SHUTDOWN runs first because STARTUP is checked on the stopped database.
		String[][] modes = { { "SHUTDOWN", "データベース[CTA]を停止しました." }, { "STARTUP", "データベース[CTA]の起動が完了しました." } };
		for (String[] m : modes) {
			String script = databaseDialog(main, m[0], "secret");
			assertTrue(script, script.contains("parent.msg.info('" + m[1] + "'"));
			assertTrue(main.refresh(script).contains("title=\"SQL4G.CTA\""));
		}

		// CTLATE is created outside the console, so the tree does not show it until
		// refreshDatabaseList.
		new GAdministrator("CTLATE", "admin", "secret", true).getConnection().close();
		assertNull(main.id("SQL4G.CTLATE"));
		main.tree("refreshDatabaseList");
		assertNotNull(main.id("SQL4G.CTLATE"));
	}

	/** Selecting a table node fills the column grid and loads the Table Viewer. */
	@Test
	public void tableColumns() throws Exception {
		Page main = connected("CTA");
		String script = main.select("SQL4G.CTA.PUBLIC.TABLE.ITEM").getString("result");
		assertTrue(script, script.contains("'columnGridTitle', 'CTA.PUBLIC.ITEM'"));
		// For INT the grid shows precision 10 and scale 0; PRICE keeps DECIMAL(10, 2) and an empty
		// nullability cell.
		assertTrue(script, script.contains("<th>1</th><td>ID</td><td>INTEGER</td><td>10</td><td>0</td><td>NOT NULL</td>"));
		assertTrue(script, script.contains("<th>2</th><td>NAME</td><td>VARCHAR</td><td>20</td><td>0</td><td>NOT NULL</td>"));
		assertTrue(script, script.contains("<th>3</th><td>PRICE</td><td>DECIMAL</td><td>10</td><td>2</td><td></td>"));
		// Selecting a table also hands its catalog, schema and name to the Table Viewer.
		assertTrue(script, script.contains("_tableViewerLoad('CTA','PUBLIC','ITEM')"));
		// what the script calls is in the main page
		for (String name : new String[] { "function _tableViewerLoad\\b", "function ajaxOnSelectionTreeNode\\b",
				"columnGrid\\s*=", "id=\"columnGridTitle\"", "id=\"columnGridBody\"" })
			assertNotNull(name, find(main.html, "(" + name + ")"));
	}

	/** SQL Window: statements and their messages, rows, paging, a bad statement, Clear, no connection. */
	@Test
	public void sqlWindow() throws Exception {
		Page main = new Page();
		Page sql = main.frame("SqlWindowPage");
		sql.set(TEXT, "SELECT 1");
		// Before any connection, the SQL Window answers the no-connection message instead of
		// running the statement.
		assertEquals(NO_CONNECTION, sql.ajax("executeSQL").getJSONObject("fields").getString("errorMessage"));

		// Selecting CTB first makes the CONNECT dialog target it.
		main.select("SQL4G.CTB");
		main.refresh(databaseDialog(main, "CONNECT", "secret"));
		// Statements are split on ';' whether they are on their own lines or share one.
		sql.set(TEXT, "CREATE TABLE T(ID INT PRIMARY KEY, NAME VARCHAR(20));\nINSERT INTO T VALUES(1, 'a');\n"
				+ "INSERT INTO T VALUES(2, 'b'); UPDATE T SET NAME = 'c' WHERE ID = 2; SELECT * FROM T ORDER BY ID");
		JSONObject env = sql.ajax("executeSQL");
		JSONObject fields = env.getJSONObject("fields");
		String message = fields.getString("message");
		assertEquals("", fields.getString("errorMessage"));
		// Five statements give five messages: CREATE, two INSERTs, one UPDATE and one SELECT.
		assertEquals(message, 1, count(message, "SQL Statement Executed."));
		assertEquals(message, 2, count(message, "1 Rows Inserted."));
		assertEquals(message, 1, count(message, "1 Rows Updated."));
		assertEquals(message, 1, count(message, "2 Rows Selected."));
		JSONObject result = env.getJSONObject("result");
		// The result grid shows the last SELECT, where row 2 already has NAME 'c' from the UPDATE.
		assertEquals("2", result.getString("result_count"));
		assertEquals("<tr><th>*</th><th>ID</th><th>NAME</th></tr>", result.getString("result_head"));
		assertEquals("<tr><th>1</th><td>1</td><td>a</td></tr><tr><th>2</th><td>2</td><td>c</td></tr>",
				result.getString("result_body"));

		sql.set(TEXT, "CREATE TABLE BIG AS SELECT X ID FROM SYSTEM_RANGE(1, 250); SELECT * FROM BIG ORDER BY ID");
		assertRows(sql.ajax("executeSQL"), 1, 100);
		// The page position is kept between calls: next from page 1 gives 101..200, last 201..250,
		// prev goes back to 101..200 and first to 1..100.
		assertRows(sql.ajax("paging", "_arg", "next"), 101, 200);
		assertRows(sql.ajax("paging", "_arg", "last"), 201, 250);
		assertRows(sql.ajax("paging", "_arg", "prev"), 101, 200);
		assertRows(sql.ajax("paging", "_arg", "first"), 1, 100);

		// a comment line ends at its line; a value keeps its line break
		sql.set(TEXT, "INSERT INTO T VALUES(3, 'x\ny');\n-- the next row\nINSERT INTO T VALUES(4, 'z')");
		// Two inserts mean the '--' line did not swallow the INSERT after it, and the newline
		// inside 'x\ny' did not split the first.
		assertEquals(2, count(sql.ajax("executeSQL").getJSONObject("fields").getString("message"), "1 Rows Inserted."));
		Connection conn = DriverManager.getConnection("sql4g:CTB", "admin", "secret");
		// Reads row 3 over a separate connection to check that the stored value kept its line
		// break.
		ResultSet rs = conn.createStatement().executeQuery("SELECT NAME FROM T WHERE ID = 3");
		assertTrue(rs.next());
		assertEquals("x\ny", rs.getString(1));
		conn.close();

		// A misspelled SELECT surfaces the database's syntax error in errorMessage.
		sql.set(TEXT, "SELEC * FROM T");
		String error = sql.ajax("executeSQL").getJSONObject("fields").getString("errorMessage");
		assertTrue(error, error.contains("Syntax error in SQL statement"));

		// exec reloads the frame's HTML, so the checks below see the page after clearSQL.
		sql.exec("clearSQL");
		assertEquals("", sql.value(TEXT));
		assertFalse(sql.html, sql.html.contains("Syntax error") || sql.html.contains("Rows Selected"));
	}

	/** The Table Viewer loads the table a node selection names and pages through it. */
	@Test
	public void tableViewer() throws Exception {
		Page main = connected("CTA");
		Page viewer = main.frame("TableViewerPage");
		String script = main.select("SQL4G.CTA.PUBLIC.TABLE.NUMS").getString("result");
		// Takes the three quoted arguments of _tableViewerLoad and passes them to loadTable in the
		// same order.
		Matcher m = Pattern.compile("_tableViewerLoad\\('([^']*)','([^']*)','([^']*)'\\)").matcher(script);
		assertTrue(script, m.find());
		assertRows(viewer.ajax("loadTable", "_arg", m.group(1), "_arg", m.group(2), "_arg", m.group(3)), 1, 100);
		assertRows(viewer.ajax("paging", "_arg", "next"), 101, 200);
		assertRows(viewer.ajax("paging", "_arg", "last"), 201, 250);
		assertRows(viewer.ajax("paging", "_arg", "prev"), 101, 200);
		assertRows(viewer.ajax("paging", "_arg", "first"), 1, 100);
	}

	/** Export dialog: CSV of a schema's table, SCRIPT with DROP and with NODATA, no schema chosen. */
	@Test
	public void export() throws Exception {
		Page main = connected("CTA");
		Page dialog = main.open("ExportDialog");
		// Without a chosen schema, exportRun answers a prompt instead of a file.
		String body = dialog.exec("exportRun");
		assertTrue(body, body.contains("エクスポート対象のスキーマを選択してください。"));

		assertNotNull(find(dialog.html, "(<option value=\"PUBLIC\")"));
		dialog.set("dialog_0_schemaSelect", "PUBLIC");
		// chengeSchema, spelled as the page names it, answers the options of the chosen schema's
		// tables.
		String tables = dialog.ajax("chengeSchema").getJSONObject("result").getString("table_select");
		assertTrue(tables, tables.contains("<option value=\"ITEM\"") && tables.contains("<option value=\"NUMS\""));
		dialog.set("dialog_0_tableSelect", "ITEM");
		body = dialog.exec("exportRun");
		assertEquals("attachment; filename=ITEM.csv", dialog.browser.disposition);
		// CSV quotes the header and text values but not numbers; CRLF is normalised to LF before
		// comparing.
		assertEquals("\"ID\",\"NAME\",\"PRICE\"\n1,\"pen\",1.50\n2,\"ink\",0.80\n", body.replace("\r\n", "\n"));

		// SCRIPT: radioChange() disables the lists and enables the options
		dialog.set("dialog_0_exportType", "2");
		// The lists are cleared the way radioChange disables them, so the SCRIPT export covers the
		// whole database.
		dialog.set("dialog_0_schemaSelect", null);
		dialog.set("dialog_0_tableSelect", null);
		dialog.set("dialog_0_optionDrop", "true");
		body = dialog.exec("exportRun");
		assertEquals("attachment; filename=SCRIPT.sql", dialog.browser.disposition);
		assertTrue(body, body.contains("DROP TABLE IF EXISTS PUBLIC.ITEM") && body.contains("CREATE CACHED TABLE PUBLIC.ITEM(")
				&& body.contains("INSERT INTO PUBLIC.ITEM(ID, NAME, PRICE) VALUES") && body.contains("(1, 'pen', 1.50)"));
		dialog.set("dialog_0_optionDrop", "false");
		// With NODATA the script keeps the CREATE statements but loses the INSERTs, and with DROP
		// off it has no DROP either.
		dialog.set("dialog_0_optionNodata", "true");
		body = dialog.exec("exportRun");
		assertTrue(body, body.contains("CREATE CACHED TABLE PUBLIC.ITEM(") && !body.contains("INSERT INTO PUBLIC.ITEM")
				&& !body.contains("DROP TABLE"));
	}

	/** RECOVERY dialog, the console dialog it opens and the RECOVER_<name>.sql download; Close refreshes the tree; the open database recovered stays sound. */
	@Test
	public void recovery() throws Exception {
		Page main = connected("CTA");
		// This connection stays open through the recovery to check its effect on a database in
		// use.
		Connection conn = DriverManager.getConnection("sql4g:CTA", "admin", "secret");
		Statement stat = conn.createStatement();
		stat.execute("CREATE TABLE RECOVERED(ID INT)");
		stat.execute("INSERT INTO RECOVERED VALUES(1)");
		conn.commit();
		// The RECOVERY dialog answers only the call to parent.recovery for the database.
		assertEquals("parent.recovery('CTA');", databaseDialog(main, "RECOVERY", "secret"));
		// recovery('CTA') opens the console (showConsole), whose load script calls recovery('CTA') again
		assertNotNull(find(main.html, "(function showConsole\\b)"));
		Page console = main.open("ConsoleDialog", "title", "Recovery [CTA]", "databaseName", "CTA");
		assertTrue(console.html, console.html.contains("parent.recovery('CTA');"));
		// startRecovery=true makes the answer the downloaded recovery script itself.
		String sql = main.exec("recovery", "startRecovery", "true", "databaseName", "CTA");
		assertEquals("attachment; filename=RECOVER_CTA.sql", main.browser.disposition);
		assertTrue(sql, sql.contains("CREATE CACHED TABLE PUBLIC.ITEM(") && sql.contains(" VALUES(1, 'pen', 1.50);")
				&& sql.contains(" VALUES(2, 'ink', 0.80);"));
		assertTrue(main.refresh(closed(console, "CLOSE")).contains("title=\"SQL4G.CTA\""));

		// the open database's files are left as H2 had them: what is written next is there when it is opened again
		stat.execute("INSERT INTO RECOVERED VALUES(2)");
		conn.commit();
		// SHUTDOWN closes the database, so the next connection reopens it from its files.
		stat.execute("SHUTDOWN");
		conn = DriverManager.getConnection("sql4g:CTA", "admin", "secret");
		ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM ITEM, RECOVERED");
		assertTrue(rs.next());
		// ITEM's 2 rows joined with RECOVERED's 2 rows give 2 × 2 = 4, so both inserts survived
		// recovery and reopening.
		assertEquals(4, rs.getInt(1));
		// Dropping RECOVERED keeps it out of CTA for other tests and exports.
		conn.createStatement().execute("DROP TABLE RECOVERED");
		conn.close();
	}

	/** A node appended to the selected node, renamed and deleted. */
	@Test
	public void treeEditing() throws Exception {
		Page main = new Page();
		// Nodes are appended under the selected node, so CTB is selected first.
		main.select("SQL4G.CTB");
		main.tree("appendNode", "nodeName", "MEMO");
		main.select("SQL4G.CTB.MEMO");
		main.tree("renameNode", "nodeName", "NOTE");
		assertNotNull(main.id("SQL4G.CTB.NOTE"));
		// deleteNode removes the selected NOTE and answers the parent's HTML, with neither name
		// left.
		String node = main.tree("deleteNode");
		assertTrue(node, node.contains("title=\"SQL4G.CTB\"") && !node.contains("NOTE") && !node.contains("MEMO"));
	}

	/** ?checkPoint=true answers and logs its start and end. */
	@Test
	public void checkPoint() throws Exception {
		final StringBuilder log = new StringBuilder();
		// Collects each rendered message of the SQL4GServlet logger, one per line.
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				log.append(event.getRenderedMessage()).append('\n');
			}

			public boolean requiresLayout() {
				// No layout is needed because only the rendered message is kept.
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
			// Removed in finally so the appender does not outlive the test when the request fails.
			logger.removeAppender(appender);
		}
		// Both messages must be present, with the end logged after the start.
		assertTrue(log.toString(), log.indexOf("checkPoint cron start") >= 0
				&& log.indexOf("checkPoint cron end") > log.indexOf("checkPoint cron start"));
	}
}

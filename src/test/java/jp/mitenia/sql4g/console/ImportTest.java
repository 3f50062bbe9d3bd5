package jp.mitenia.sql4g.console;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;

import jp.mitenia.file.common.Attributes;
import jp.mitenia.file.common.IProgressListener;
import jp.mitenia.soja.LSJson;
import jp.mitenia.sql4g.console.client.SplitImport;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The import client's SplitImport (without its window) against the console: the JNLP of the main page's
 * own import (BasePage.startJavaApp, common/sql4g.jnlp) and of the Import dialog (ImportDialog.startJavaApp,
 * common/default.jnlp) gives the Attributes with which the script is uploaded in 512 KB parts and run into
 * the selected database.
 */
public class ImportTest extends ConsoleHttp {

	/**
	 * Starts with a comment line and joins two statements by CRLF; the log must still count
	 * exactly 3 statements (pageImport).
	 */
	static final String THREE = "-- three statements\nCREATE TABLE ITEM(ID INT PRIMARY KEY, NAME VARCHAR(20));\n"
			+ "INSERT INTO ITEM VALUES(1, 'pen');\r\nINSERT INTO ITEM VALUES(2, 'ink');\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void setUp() throws Exception {
		// One database per data-writing test, so no two tests create the same table in one
		// database.
		startConsole("IMPA", "IMPB", "IMPC", "IMPD");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		stopConsole();
	}

	/** startJavaApp of the page or dialog (the upload button): the JNLP download and the Attributes of its argument. */
	static Attributes jnlp(Page page, String fileName) throws Exception {
		String body = page.exec("startJavaApp", "service", "upload");
		assertEquals(body, "attachment; filename=" + fileName, page.browser.disposition);
		assertTrue(page.browser.contentType, page.browser.contentType.startsWith("application/x-java-jnlp-file"));
		assertTrue(body, body.contains("main-class=\"jp.mitenia.sql4g.console.client.ImportFrame\""));
		String argument = find(body, "<argument>(.*)</argument>");
		assertNotNull(body, argument);
		Attributes a = (Attributes) LSJson.deserialize(unescape(argument));
		assertEquals(page.apid, a.actionPageId);
		assertEquals(page.sbsid, a.subsessionId);
		// Jetty's cookie value is the session id and its node (".node0")
		assertTrue(a.jsessionId, page.browser.cookie.startsWith("JSESSIONID=" + a.jsessionId));
		return a;
	}

	/** ImportFrame.doUpLoad without the window: SplitImport of the script as that file; what it logs. */
	String upload(Attributes a, String fileName, String script) throws Exception {
		File file = folder.newFile(fileName);
		OutputStream out = new FileOutputStream(file);
		out.write(script.getBytes("UTF-8"));
		out.close();
		// checkUpload later reports this fileName (dialogImport).
		a.put("fileName", fileName);
		a.put("parentPath", "");
		final StringBuilder log = new StringBuilder();
		new SplitImport(a, new FileInputStream(file), new IProgressListener() {
			public void notifyProgress(Object parameter) {
				log.append(parameter);
			}
		}).execute();
		// The log breaks lines with both forms of br; turning both into newlines lets the
		// assertions match whole lines.
		String s = log.toString().replace("<br/>", "\n").replace("<br />", "\n");
		assertTrue(s, s.startsWith("-- Import Start --\n") && s.contains("Import Finish !"));
		return s;
	}

	static void assertCounts(String log, int ok, int ng) {
		// The trailing newline keeps a count of 3 from also matching 30 or 31.
		assertTrue(log, log.contains("[ OK ] -> " + ok + "\n") && log.contains("[ NG ] -> " + ng + "\n"));
	}

	/** The query's rows, a line each, columns separated by " ". */
	static String rows(String database, String sql) throws Exception {
		Connection conn = DriverManager.getConnection("sql4g:" + database, "admin", "secret");
		try {
			ResultSet rs = conn.createStatement().executeQuery(sql);
			StringBuilder sb = new StringBuilder();
			while (rs.next())
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					sb.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? " " : "\n");
			return sb.toString();
		} finally {
			conn.close();
		}
	}

	/** The main page's import: 3 statements run (OK 3, NG 0); then a failing statement is counted NG with its error. */
	@Test
	public void pageImport() throws Exception {
		Page main = connected("IMPA");
		String log = upload(jnlp(main, "sql4g_import.jnlp"), "three.sql", THREE);
		assertTrue(log, log.contains("3 / 3 statements Executed."));
		assertCounts(log, 3, 0);
		assertEquals("1 pen\n2 ink\n", rows("IMPA", "SELECT ID, NAME FROM ITEM ORDER BY ID"));

		// A fresh jnlp() each time, since upload() adds entries to the Attributes. Statement 2
		// repeats ID 1: it is logged as ERROR[2] and counted NG, while ID 3 from statement 1
		// stays.
		log = upload(jnlp(main, "sql4g_import.jnlp"), "dup.sql", "INSERT INTO ITEM VALUES(3, 'cap');\nINSERT INTO ITEM VALUES(1, 'dup');");
		assertTrue(log, log.contains("ERROR[2] : Unique index or primary key violation"));
		assertCounts(log, 1, 1);
		assertEquals("1 pen\n2 ink\n3 cap\n", rows("IMPA", "SELECT ID, NAME FROM ITEM ORDER BY ID"));
	}

	/** A script of 61 statements over 512 KB through the page or dialog: two parts, a statement carried over; all run. */
	void largeScript(Page page, String jnlpFileName, String database) throws Exception {
		StringBuilder script = new StringBuilder("CREATE TABLE BIG(ID INT PRIMARY KEY, S VARCHAR);\n");
		char[] text = new char[10000];
		Arrays.fill(text, 'x');
		for (int i = 1; i <= 60; i++)
			script.append("INSERT INTO BIG VALUES(" + i + ", '" + new String(text) + "');\n");
		// Each INSERT is 10,031 or 10,032 ASCII chars, so as many UTF-8 bytes. The script is
		// 601,960 bytes, and the 524,288-byte boundary falls inside INSERT 53, which the second
		// part must complete.
		assertTrue(script.length() > 512 * 1024);
		String log = upload(jnlp(page, jnlpFileName), "big.sql", script.toString());
		assertTrue(log, log.contains("\n[1] ") && log.contains("[ pass : 1 ]") && log.contains("\n[2] "));
		assertCounts(log, 61, 0);
		// 60 rows of 10,000 x's each, and IDs 1 to 60 add up to 1,830.
		assertEquals("60 600000 1830\n", rows(database, "SELECT COUNT(*), SUM(LENGTH(S)), SUM(ID) FROM BIG"));

		// the first part ends right after a statement's ';': nothing is lost at the boundary
		script = new StringBuilder("CREATE TABLE EXACT(ID INT PRIMARY KEY, S VARCHAR);\n");
		// The second insert's script.length() already counts line, so padding between the quotes
		// stops the script at exactly 524,288 chars, right after a newline. INSERT 53 gets 2,444
		// x's; IDs 1000 and 1001 in part 2 make 55 rows.
		for (int i = 1; script.length() < 512 * 1024; i++) {
			String line = "INSERT INTO EXACT VALUES(" + i + ", '');\n";
			script.insert(script.length(), line).insert(script.length() - 4,
					text, 0, Math.min(text.length, 512 * 1024 - script.length()));
		}
		script.append("INSERT INTO EXACT VALUES(1000, 'y');\nINSERT INTO EXACT VALUES(1001, 'z');\n");
		log = upload(jnlp(page, jnlpFileName), "exact.sql", script.toString());
		assertTrue(log, log.contains("[ NG ] -> 0"));
		assertEquals("55\n", rows(database, "SELECT COUNT(*) FROM EXACT"));
	}

	@Test
	public void largeScript() throws Exception {
		largeScript(connected("IMPB"), "sql4g_import.jnlp", "IMPB");
	}

	@Test
	public void largeScriptByDialog() throws Exception {
		largeScript(connected("IMPD").open("ImportDialog"), "sql4g_file_upload.jnlp", "IMPD");
	}

	/** Cancelling the client's file chooser (ImportFrame.cancel): the page answers "cancelOK". */
	@Test
	public void cancel() throws Exception {
		Attributes a = jnlp(connected("IMPA"), "sql4g_import.jnlp");
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// cancel() reports only by printing, so stdout is captured; the finally restores
		// System.out even if cancel throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			new SplitImport(a, null, null).cancel();
		} finally {
			System.setOut(out);
		}
		String s = printed.toString("UTF-8");
		assertTrue(s, s.contains(" -> responseCode : 200") && s.contains(" -> response : cancelOK"));
	}

	/** The Import dialog's upload button: the script runs into the selected database; checkUpload names the file. */
	@Test
	public void dialogImport() throws Exception {
		Page dialog = connected("IMPC").open("ImportDialog");
		// The dialog must show the selected database, here IMPC.
		assertTrue(dialog.html, dialog.html.contains("onclick=\"upload();\"") && dialog.html.contains("データベース ： IMPC"));
		assertEquals("", dialog.ajax("checkUpload").getJSONObject("result").getString("importFileName"));
		Attributes a = jnlp(dialog, "sql4g_file_upload.jnlp");
		assertEquals("upload", a.get("service"));
		// THREE, then a fourth statement repeating ID 2: 3 OK, 1 NG logged as ERROR[4], and the
		// table keeps only the first two rows.
		String log = upload(a, "dialog.sql", THREE + "INSERT INTO ITEM VALUES(2, 'dup');\n");
		assertTrue(log, log.contains("ERROR[4] : Unique index or primary key violation"));
		assertCounts(log, 3, 1);
		assertEquals("1 pen\n2 ink\n", rows("IMPC", "SELECT ID, NAME FROM ITEM ORDER BY ID"));
		assertEquals("dialog.sql", dialog.ajax("checkUpload").getJSONObject("result").getString("importFileName"));
	}
}

/*
 * Drives the sql4g driver through DriverManager on the local datastore. It covers commit and
 * rollback as seen by a second connection and by a new JVM, two databases kept apart, a sorted
 * result large enough to need a temp file entity, and refusal of an unknown scheme. The SHOP and
 * STOCK databases are created once, before any test connects.
 */
package jp.mitenia.sql4g;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import appengine.LocalAppEngine;

import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Query;

public class DriverTest {

	@BeforeClass
	public static void setUp() throws Exception {
		LocalAppEngine.start();
		// Loads the driver class so that DriverManager can resolve the sql4g URLs used below.
		Class.forName("jp.mitenia.sql4g.Driver");
		// Passing true creates the database. GAdministratorTest shows that doing this a second
		// time throws AlreadyExistsDatabaseException.
		new GAdministrator("SHOP", "admin", "secret", true);
		new GAdministrator("STOCK", "admin", "secret", true);
	}

	/**
	 * Joins columns 1 and 2 of each row and puts a space after each row, then trims the result.
	 * For example, rows (1,'a') and (2,'b') give "1a 2b".
	 */
	static String rows(Connection conn, String sql) throws SQLException {
		StringBuilder sb = new StringBuilder();
		ResultSet rs = conn.createStatement().executeQuery(sql);
		while (rs.next())
			sb.append(rs.getString(1)).append(rs.getString(2)).append(' ');
		rs.close();
		return sb.toString().trim();
	}

	/** Reads table T of SHOP in a new process on the same datastore file. */
	public static void main(String[] args) throws Exception {
		// Entry point of the child JVM started by commitRollbackAndRestart. It prints one line
		// starting with "ROWS " so that the parent can pick that line out of the child's other
		// output.
		LocalAppEngine.start();
		Class.forName("jp.mitenia.sql4g.Driver");
		Connection conn = DriverManager.getConnection("sql4g:SHOP", "admin", "secret");
		System.out.println("ROWS " + rows(conn, "SELECT * FROM T ORDER BY ID"));
		conn.close();
		System.exit(0);
	}

	@Test
	public void commitRollbackAndRestart() throws Exception {
		// With auto-commit off, only the first commit lasts. The insert of 3, the update of 1 and
		// the delete of 2 are all rolled back, which leaves "1a 2b".
		Connection conn = DriverManager.getConnection("sql4g:SHOP", "admin", "secret");
		conn.setAutoCommit(false);
		Statement stat = conn.createStatement();
		stat.execute("CREATE TABLE T(ID INT PRIMARY KEY, NAME VARCHAR(20))");
		stat.execute("INSERT INTO T VALUES(1, 'a')");
		stat.execute("INSERT INTO T VALUES(2, 'b')");
		conn.commit();
		stat.execute("INSERT INTO T VALUES(3, 'c')");
		stat.execute("UPDATE T SET NAME = 'x' WHERE ID = 1");
		conn.rollback();
		stat.execute("DELETE FROM T WHERE ID = 2");
		conn.rollback();

		// The jdbc:h2: form of the URL reaches the same database. A second session sees only the
		// committed rows.
		Connection other = DriverManager.getConnection("jdbc:h2:sql4g:SHOP", "admin", "secret");
		assertEquals("1a 2b", rows(other, "SELECT * FROM T ORDER BY ID"));
		other.close();
		conn.close();

		// a new process on the same datastore file
		LocalAppEngine.stop();
		try {
			// Standard error is merged into the output, so reading the output to the end cannot
			// block on a full error pipe.
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("java.class.path"),
					"-Dsql4g.datastore=" + System.getProperty("sql4g.datastore"),
					DriverTest.class.getName()).redirectErrorStream(true).start();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line, found = null;
			// Keeps the last ROWS line. If the child prints none, found stays null and the
			// assertion fails.
			while ((line = in.readLine()) != null)
				if (line.startsWith("ROWS "))
					found = line;
			p.waitFor();
			assertEquals("ROWS 1a 2b", found);
		} finally {
			LocalAppEngine.start();
		}
	}

	@Test
	public void twoDatabasesKeepTheirOwnFiles() throws Exception {
		// A bare database name, without the sql4g: prefix, is accepted as well.
		Connection shop = DriverManager.getConnection("SHOP", "admin", "secret");
		Connection stock = DriverManager.getConnection("sql4g:STOCK", "admin", "secret");
		shop.createStatement().execute("CREATE TABLE ITEM(ID INT, NAME VARCHAR)");
		stock.createStatement().execute("CREATE TABLE ITEM(ID INT, NAME VARCHAR)");
		shop.createStatement().execute("INSERT INTO ITEM VALUES(1, 'shop')");
		stock.createStatement().execute("INSERT INTO ITEM VALUES(1, 'stock')");
		shop.commit();
		stock.commit();
		assertEquals("1shop", rows(shop, "SELECT * FROM ITEM"));
		assertEquals("1stock", rows(stock, "SELECT * FROM ITEM"));
		shop.close();
		stock.close();

		// no H2 thread of its own reaches the datastore
		for (Thread t : Thread.getAllStackTraces().keySet())
			assertFalse(t.getName(), t.getName().startsWith("H2 "));
	}

	@Test
	public void largeResultSpillsIntoTempFile() throws Exception {
		Connection conn = DriverManager.getConnection("sql4g:STOCK", "admin", "secret");
		Statement stat = conn.createStatement();
		// Builds 2000 rows, each NAME being 100 spaces followed by the number. With
		// MAX_MEMORY_ROWS at 100, sorting all of them cannot stay in memory.
		stat.execute("CREATE TABLE BIG AS SELECT X ID, SPACE(100) || X NAME FROM SYSTEM_RANGE(1, 2000)");
		stat.execute("SET MAX_MEMORY_ROWS 100");
		ResultSet rs = stat.executeQuery("SELECT * FROM BIG ORDER BY NAME DESC");
		boolean temp = false;
		// Lists the file entities under STOCK's entity while the result is still open. Any key
		// name ending in .temp.db shows that the spilled result went to the datastore.
		Query q = new Query("GFilePersistenceObject", new SQL4G.PersistenceObject("STOCK", true).getKey());
		for (Entity e : GAE.getDatastore().prepare(q).asIterable())
			temp |= e.getKey().getName().endsWith(".temp.db");
		assertTrue(temp);
		// All 2000 rows must still be readable after the spill.
		int n = 0;
		while (rs.next())
			n++;
		assertEquals(2000, n);
		conn.close();
	}

	@Test
	public void otherSchemeIsRefused() {
		try {
			// A scheme other than sql4g is expected to fail with a message containing "invalid
			// url".
			DriverManager.getConnection("other:x", "admin", "secret");
			fail();
		} catch (SQLException x) {
			assertTrue(x.getMessage().contains("invalid url"));
		}
	}
}

/*
 * Tests GFileSystem of database FILES. One connection stays open for the whole class, so the
 * database and its file system stay open too. Each test runs a COMMIT before checking what the
 * file system reports.
 */
package jp.mitenia.sql4g;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import appengine.LocalAppEngine;

public class GFileSystemTest {

	static Connection conn;
	static GFileSystem fs;

	@BeforeClass
	public static void setUp() throws Exception {
		LocalAppEngine.start();
		Class.forName("jp.mitenia.sql4g.Driver");
		new GAdministrator("FILES", "admin", "secret", true);
		conn = DriverManager.getConnection("sql4g:FILES", "admin", "secret");
		// The same name that SQL4G.open passes to getInstance, so this is the file system that the
		// open database uses.
		fs = GFileSystem.getInstance(null, "sql4g:FILES");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		conn.close();
	}

	@Test
	public void fileCutShorterGrowsAgainWithZeros() throws Exception {
		GFileObject f = fs.getFile("sql4g:FILES.cut.db", true);
		// blockSize + 100 bytes of 1s fill one block and spill 100 bytes into a second leaf.
		byte[] data = new byte[f.blockSize + 100]; // two leaves
		Arrays.fill(data, (byte) 1);
		f.write(data, 0, data.length);
		// The file is cut to 10 bytes and grown back. The blockSize + 90 bytes after offset 10
		// must then read as zeros, not the old 1s.
		f.setFileLength(10);
		f.setFileLength(data.length);
		byte[] b = new byte[data.length - 10];
		f.seek(10);
		f.readFully(b, 0, b.length);
		assertArrayEquals(new byte[b.length], b);
	}

	@Test
	public void deleteRecursiveDeletesEachMatchingFile() throws Exception {
		fs.getFile("sql4g:FILES.extra1.db", true);
		fs.getFile("sql4g:FILES.extra2.db", true);
		conn.createStatement().execute("COMMIT");
		assertTrue(fs.exists("sql4g:FILES.extra1.db"));

		// Deletes by name prefix, so both extra1.db and extra2.db must be gone after the next
		// COMMIT.
		fs.deleteRecursive("sql4g:FILES.extra", false);
		conn.createStatement().execute("COMMIT");
		assertFalse(fs.exists("sql4g:FILES.extra1.db"));
		assertFalse(fs.exists("sql4g:FILES.extra2.db"));
	}

	@Test
	public void logIdIsReadBackFromTheDatastore() throws Exception {
		GFileObject f = fs.getFile("sql4g:FILES.log.db", true);
		conn.createStatement().execute("COMMIT");
		// Stores log id 7, then refresh re-reads the entity, so the value checked comes from the
		// datastore.
		f.getPersistenceObject().setLogId(7);
		f.getPersistenceObject().makePersistent(GAE.getDatastore());
		f.refresh(GAE.getDatastore());
		assertEquals(Integer.valueOf(7), f.getPersistenceObject().getLogId());
	}
}

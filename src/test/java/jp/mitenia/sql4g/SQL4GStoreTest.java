/*
 * Tests SQL4GStore, which keeps a file's pages in the datastore under the STOREDB persistence
 * object. A store built with false is written and closed, then one built with true reads it back.
 * Each test uses a file name from nanoTime so that runs never see each other's pages.
 */
package jp.mitenia.sql4g;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import appengine.LocalAppEngine;

public class SQL4GStoreTest {

	@BeforeClass
	public static void setUp() {
		LocalAppEngine.start();
	}

	@Test
	public void writeCloseReopenRead() throws Exception {
		int pageSize = 128;
		// With 128-byte pages, the writes start at offsets 0, 384 and 38400.
		int[] pages = { 0, 3, 300 }; // 300: in the second block of 256 pages
		byte[][] data = new byte[pages.length][pageSize];
		SQL4G.PersistenceObject db = new SQL4G.PersistenceObject("STOREDB", false);
		String file = "sql4g:STOREDB." + System.nanoTime() + ".db"; // new on every run
		SQL4GStore store = new SQL4GStore(GAE.getDatastore(), db, file, pageSize, false);
		for (int i = 0; i < pages.length; i++) {
			new Random().nextBytes(data[i]);
			store.seek((long) pages[i] * pageSize);
			store.write(data[i], 0, pageSize);
		}
		// The store is closed here, so everything read below comes through a new store.
		store.close();

		store = new SQL4GStore(GAE.getDatastore(), db, file, pageSize, true);
		byte[] b = new byte[pageSize];
		for (int i = 0; i < pages.length; i++) {
			store.seek((long) pages[i] * pageSize);
			store.readFully(b, 0, pageSize);
			assertArrayEquals(data[i], b);
		}
		// Page 5 was never written and must read as 128 zero bytes.
		store.seek(5 * pageSize);
		store.readFully(b, 0, pageSize);
		assertArrayEquals(new byte[pageSize], b);
	}

	@Test
	public void unalignedWriteAcrossPagesAndBlocks() throws Exception {
		int pageSize = 128;
		// The write starts at 256 * 128 - 50 = 32718 and ends at 33102. It crosses the block
		// boundary at 32768 and several page boundaries.
		long start = 256L * pageSize - 50; // 50 bytes before the second block
		byte[] data = new byte[3 * pageSize];
		new Random().nextBytes(data);
		SQL4G.PersistenceObject db = new SQL4G.PersistenceObject("STOREDB", false);
		String file = "sql4g:STOREDB." + System.nanoTime() + ".db";
		SQL4GStore store = new SQL4GStore(GAE.getDatastore(), db, file, pageSize, false);
		store.seek(start);
		store.write(data, 0, data.length);
		store.close();

		store = new SQL4GStore(GAE.getDatastore(), db, file, pageSize, true);
		byte[] b = new byte[data.length + 10];
		store.seek(start);
		// The data is read into the buffer from index 10, which checks that the destination offset
		// is respected.
		store.readFully(b, 10, data.length);
		assertArrayEquals(data, Arrays.copyOfRange(b, 10, b.length));
	}

	@Test
	public void newStoreAndItsLengthAreStored() throws Exception {
		SQL4G.PersistenceObject db = new SQL4G.PersistenceObject("STOREDB", false);
		String file = "sql4g:STOREDB." + System.nanoTime() + ".db";
		// This store is never closed. Reopening it with true must still succeed, so creating the
		// store alone must record the file.
		new SQL4GStore(GAE.getDatastore(), db, file, 128, false);
		SQL4GStore store = new SQL4GStore(GAE.getDatastore(), db, file, 128, true);
		store.setLength(1000);
		store.close();
		assertEquals(1000, new SQL4GStore(GAE.getDatastore(), db, file, 128, true).length());
	}
}

/*
 * Tests GFileItem on the local datastore. An uploaded file item is stored and read back through
 * get, getString and its input stream. Two items chained with setNextItem read back as one stream,
 * and a form field is kept only in memory.
 */
package jp.mitenia.app4g;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.appengine.api.datastore.KeyFactory;

import appengine.LocalAppEngine;

public class GFileItemTest {

	@BeforeClass
	public static void setUp() {
		LocalAppEngine.start();
	}

	/**
	 * Creates a non-form-field item named a.txt and writes the content as UTF-8. The stream is
	 * closed before returning, and callers then expect isExists to be true.
	 */
	private static GFileItem upload(String content) throws Exception {
		GFileItem item = new GFileItem("file", "text/plain", false, "a.txt");
		OutputStream out = item.getOutputStream();
		out.write(content.getBytes("UTF-8"));
		out.close();
		return item;
	}

	/**
	 * Collects every byte up to -1 and decodes only at the end, so multi-byte UTF-8 characters are
	 * not split.
	 */
	private static String readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1;) out.write(c);
		return out.toString("UTF-8");
	}

	@Test
	public void fileItemInDatastore() throws Exception {
		GFileItem first = upload("hello ");
		assertTrue(first.isExists());
		assertArrayEquals("hello ".getBytes("UTF-8"), first.get());
		assertEquals(6, first.getSize());
		assertEquals("hello ", first.getString());
		assertEquals("hello ", readAll(first.getInputStream()));

		// The second item is numbered 1 and the first is marked not final before the chain is
		// written.
		GFileItem second = upload("world");
		second.getParams().splitSequence = 1;
		first.getParams().isFinal = false;
		first.setNextItem(second);
		first.write(new File("unused"));

		GFileItem stored = new GFileItem(KeyFactory.stringToKey(first.getId()));
		// The reopened item reads both parts in order: 6 bytes of "hello " followed by 5 bytes of
		// "world".
		assertEquals("hello world", readAll(stored.getFullReadInputStream(null)));

		// Deleting through the reopened item is expected to remove only the first item; the second
		// item still exists.
		stored.delete();
		assertFalse(first.isExists());
		assertTrue(second.isExists());
	}

	@Test
	public void formFieldInMemory() throws Exception {
		// Passing true as the third argument makes this a form field. It is expected to hold its 5
		// bytes without any datastore entity.
		GFileItem field = new GFileItem("name", null, true, null);
		OutputStream out = field.getOutputStream();
		out.write("value".getBytes("UTF-8"));
		out.close();
		assertEquals("value", field.getString());
		assertEquals(5, field.getSize());
		assertFalse(field.isExists());
	}
}

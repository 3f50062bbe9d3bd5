/*
 * Checks that GLimitExceededException builds its message from this class name and the key LIMIT,
 * with {0} filled with upload, and that wrapping the exception keeps that message.
 */
package jp.mitenia.app4g;

import static org.junit.Assert.*;

import org.junit.Test;

public class GLimitExceededExceptionTest {

	public static final String LIMIT = "{0}: limit exceeded";

	@Test
	public void messageFromResource() {
		GLimitExceededException x = new GLimitExceededException(new RuntimeException("deadline"),
				GLimitExceededExceptionTest.class.getName(), "LIMIT", new Object[] { "upload" });
		assertEquals("upload: limit exceeded", x.getMessage());
		assertEquals("upload: limit exceeded", x.getLocalizedMessage());
		assertEquals("upload: limit exceeded", new GLimitExceededException(x).getMessage());
	}
}

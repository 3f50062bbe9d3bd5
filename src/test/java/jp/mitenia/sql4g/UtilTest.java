/*
 * Checks that compress/expand and compressBlock/expandBlock return the original bytes, even when
 * LZF cannot shrink them: 100 random bytes, and a 64-byte block whose last 8 bytes stay zero.
 */
package jp.mitenia.sql4g;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class UtilTest {

	@Test
	public void compressedDataExpandsToTheOriginal() {
		byte[] data = new byte[100];
		new Random(1).nextBytes(data); // incompressible: LZF gives more than 100 bytes
		assertArrayEquals(data, Util.expand(Util.compress(data), data.length));

		byte[] block = new byte[64];
		for (int i = 0; i < 56; i++)
			block[i] = (byte) (i * 7 + 1); // LZF gives exactly 64 bytes
		assertArrayEquals(block, Util.expandBlock(Util.compressBlock(block, 64), 64));
	}
}

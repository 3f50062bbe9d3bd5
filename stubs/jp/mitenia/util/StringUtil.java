/* Stand-in for the maker's jp.mitenia.util library (not available): written from its callers in
 * src/main/java, not from the original. */
package jp.mitenia.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * String helpers.
 */
public class StringUtil {

	/** null or empty */
	public static boolean isNullString(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotNullString(String s) {
		return !isNullString(s);
	}

	/** s without carriage returns */
	public static String deleteCR(String s) {
		return (s == null) ? null : s.replace("\r", "");
	}

	/** Number of c in s */
	public static int countCharacter(char c, String s) {
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c) count++;
		}
		return count;
	}

	/**
	 * Charset of text bytes: "UTF-8" if they are UTF-8 (or plain ASCII; an incomplete character at the
	 * end, as a split file part may have, is allowed), otherwise "Windows-31J".
	 */
	public static String getCharset(byte[] bytes) {
		CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		CharBuffer out = CharBuffer.allocate(bytes.length + 1);
		return decoder.decode(ByteBuffer.wrap(bytes), out, false).isError() ? "Windows-31J" : "UTF-8";
	}

	/** bytes without a leading UTF-8 byte order mark */
	public static byte[] trimBOM(byte[] bytes) {
		if (bytes.length >= 3 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF) {
			byte[] trimmed = new byte[bytes.length - 3];
			System.arraycopy(bytes, 3, trimmed, 0, trimmed.length);
			return trimmed;
		}
		return bytes;
	}

	/** s without one double quote at each end, if it is enclosed in them */
	public static String deleteFirstLastDblQuote(String s) {
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) return s.substring(1, s.length() - 1);
		return s;
	}
}

/*
 * Provides shared helpers for the SQL4G classes. It covers Java serialization, LZF compression
 * through one shared H2 compressor, and password hashing through H2's SHA256. It also parses and
 * builds JDBC URLs and database names, and formats timestamps and the zero-padded IDs used as
 * datastore key names and property names. The compressed forms fall back to the raw bytes when
 * compression does not make them shorter. The expand methods treat an input whose length equals
 * the expected length as raw bytes.
 */
package jp.mitenia.sql4g;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.h2.compress.CompressLZF;
import org.h2.security.SHA256;

/**
 * 共通変数としてのUtility
 */
public class Util {

	/**
	 * Every call into this compressor is made while synchronized on it.
	 */
	private static final CompressLZF LZF = new CompressLZF();

	public static byte[] objectToBytes(String propertyName, Serializable object) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(object);
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	public static Serializable bytesToObject(byte[] bytes, int len) {
		// len is the uncompressed length; data that already has that length is deserialized
		// without expanding.
		return bytesToObject(expand(bytes, len));
	}
	public static Serializable bytesToObject(byte[] bytes) {
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		try {
			ObjectInputStream ois = new ObjectInputStream(bis);
			return (Serializable) ois.readObject();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	public static byte[] expand(byte[] data, int orignalLength) {
		byte[] d = data;
		// A length equal to the original means compress kept the raw bytes, so nothing is
		// expanded.
		if (d.length != orignalLength) {
			byte[] out = new byte[orignalLength];
			synchronized (LZF) {
				LZF.expand(d, 0, d.length, out, 0, orignalLength);
				d = out;
			}
		}
		return d;
	}
	public static byte[] compress(byte[] data) {
		byte[] d = data;
		// Output buffer sized at twice the input plus one; the compressed copy is kept only when
		// it is strictly shorter than the input.
		byte[] buff = new byte[data.length * 2 + 1];
		synchronized (LZF) {
			int len = LZF.compress(d, data.length, buff, 0);
			if (len < data.length) {
				d = new byte[len];
				System.arraycopy(buff, 0, d, 0, len);
			}
		}
		return d;
	}
	
	public static byte[] expandBlock(byte[] data, int blockSize) {
		byte[] d = data;
		if (d.length != blockSize) {
			byte[] out = new byte[blockSize];
			synchronized (LZF) {
				LZF.expand(d, 0, d.length, out, 0, blockSize);
				d = out;
			}
		}
		return d;
	}
	static byte[] compressBlock(byte[] data, int blockSize) {
		byte[] d = data;
		byte[] buff = new byte[blockSize * 2];
		synchronized (LZF) {
			int len = LZF.compress(d, blockSize, buff, 0);
			if (len < blockSize) {
				d = new byte[len];
				System.arraycopy(buff, 0, d, 0, len);
			}
		}
		return d;
	}

	static byte[] cachedCompressedEmptyBlock;
	/**
	 * Compresses a zero-filled block once and returns that same cached array on every later call.
	 */
	public static byte[] getCompressedEmptyBlock(int blockSize) {
		if (cachedCompressedEmptyBlock == null) {
			byte[] buff = new byte[blockSize * 2];
			byte[] n = new byte[blockSize];
			synchronized (LZF) {
				int len = LZF.compress(n, blockSize, buff, 0);
				cachedCompressedEmptyBlock = new byte[len];
				System.arraycopy(buff, 0, cachedCompressedEmptyBlock, 0, len);
			}
		}
		return cachedCompressedEmptyBlock;
	}

	public static byte[] toKeyPasswordHash(String username, String password) {
		// The password is copied into a char array because SHA256.getKeyPasswordHash takes
		// characters.
		char[] p = new char[password.length()];
		password.getChars(0, password.length(), p, 0);
		return new SHA256().getKeyPasswordHash(username, p);
	}

	public static int extractInstanceId(String url) {
		// The id is the text after '#', ending at ';' or, when there is no ';', at the first '.'.
		// "db#3;X" gives 3, "db#3" gives 3, and no '#' gives 0; non-digits make parseInt throw
		// NumberFormatException.
		int s = url.indexOf('#'); int e = url.indexOf(';'); if (e == -1) e = url.indexOf('.');
		if (s > -1) {
			if (e > -1) {
				return Integer.parseInt(url.substring(s + 1, e));
			}
			return Integer.parseInt(url.substring(s + 1));
		}
		return 0;
	}

	public static String removeInstanceId(String url) {
		// Uses the same delimiters as extractInstanceId and keeps the rest: "db#3;X" becomes
		// "db;X", and "db#3" becomes "db".
		int s = url.indexOf('#'); int e = url.indexOf(';'); if (e == -1) e = url.indexOf('.');
		if (s > -1) {
			if (e > -1) {
				return url.substring(0, s) + url.substring(e);
			}
			return url.substring(0, s);
		}
		return url;
	}
	
	/**
	 * make unique time.
	 * 
	 * @return unique time.
	 */
	public static synchronized long getUniqueTime() {
		// ミリ秒単位の現在時刻を取得
		long t = System.currentTimeMillis();
		// Waits until the millisecond clock moves on, then reads it again. Because the method is
		// synchronized, successive calls are spread across distinct milliseconds as the clock
		// advances.
		while (t == System.currentTimeMillis()) {
			try {
				Thread.sleep(1);
			} catch (Exception x) {
				throw new RuntimeException(x);
			}
		}
		return System.currentTimeMillis();
	}
	public static String checkDatabaseNamePrefix(String value) {
		return value.startsWith(Driver.START_SQL4G_NAME) ? value : Driver.START_SQL4G_NAME + value;
	}
	
	public static String extractDatabaseName(String value) {
		return extractDatabaseName(value, true);
	}
	public static String extractDatabaseName(String value, boolean withInstanceId) {
		if (value == null) return null;
		// "jdbc:h2:db#2;MODE=X" becomes "db#2", or "db" when withInstanceId is false; the name is
		// cut at the first '.' and then at the first ';'.
		if (value.startsWith("jdbc:h2:")) {
			value = value.substring("jdbc:h2:".length());
		}
		int dot = value.indexOf('.');
		if (dot != -1) {
			value = value.substring(0, dot);
		}
		int semicolon = value.indexOf(';');
		if (semicolon != -1) {
			value = value.substring(0, semicolon);
		}
		if (!withInstanceId){
			if (value.indexOf('#') != -1) {
				value = value.substring(0, value.indexOf('#'));
			}
		}
		return value;
	}

	public static String now() {
		return "[" + timeToLocaleString(System.currentTimeMillis(), Locale.JAPAN) + "]";
	}
	public static String timeToLocaleString(long time, Locale locale) {
		return timeToLocaleString(time, locale, "MM/dd HH:mm:ss.SSS");
	}
	public static String timeToLocaleString(long time, Locale locale, String pattern) {
		// For Locale.JAPAN, nine hours are added to the epoch time before it is formatted with the
		// formatter's default time zone.
		time += locale.equals(Locale.JAPAN) ? (9L * 60L * 60L * 1000L) : 0;
		Timestamp t = new Timestamp(time);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
		simpleDateFormat.applyPattern(pattern);
	
		return simpleDateFormat.format(t);
	}

	public static String toPageID(long i) {
		DecimalFormat df = new DecimalFormat();
		df.applyPattern("000000");
		// Zero-padded to six digits, so 42 becomes "P000042"; toBlockMapID and toBlockID pad to
		// seven and four digits.
		return "P" + df.format(i);
	}
	
	public static String toBlockMapID(long i) {
		DecimalFormat df = new DecimalFormat();
		df.applyPattern("0000000");
		return "B" + df.format(i);
	}
	
	public static String toBlockID(int i) {
		DecimalFormat df = new DecimalFormat();
		df.applyPattern("0000");
		return "$" + df.format(i);
	}

	public static void hexDump(byte[] bytes, int off, int length) {
		System.out.println("[ HEX DUMP from " + off + " to" + (off + length) + " begin ]");
		int max = length;
		int i = 0;
		for (int index = off; index < off + length; index++) {
			byte b = bytes[index];
			String s = Integer.toHexString(b & 0xff);
			System.out.print(s.length() == 1 ? ("0" + s) : s);
			if (++i == max) break;
			// Output has two hex digits per byte, a space after every four bytes and a line break
			// after every 64.
			if (i % 64 == 0) {
				System.out.println("");
			} else {
				if ((i % 4) == 0) System.out.print(" ");
			}
		} 
		
		System.out.println("");
		System.out.println("[ HEX DUMP from " + off + " to" + (off + length)  + " end ]");
	}
	
}

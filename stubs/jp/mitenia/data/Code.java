/* Stand-in for the maker's jp.mitenia.data library (not available): written from its callers in
 * src/main/java, not from the original. */
package jp.mitenia.data;

import java.util.LinkedHashMap;

/**
 * A list of choices: code to label, in the order put.
 */
public class Code extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;
}

/* Stand-in for the maker's jp.mitenia.sql library (not available): written from its callers in
 * src/main/java, not from the original. */
package jp.mitenia.sql;

import java.io.Serializable;

/**
 * Tree read from SQL; the callers use only its record type (as an empty array).
 */
public class SQLTreeModel {

	/** A record of the tree */
	public static class Record implements Serializable {
		private static final long serialVersionUID = 1L;
	}
}

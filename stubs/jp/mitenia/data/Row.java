/* Stand-in for the maker's jp.mitenia.data library (not available): written from its callers in
 * src/main/java, not from the original. */
package jp.mitenia.data;

import java.io.Serializable;

import jp.mitenia.data.exception.DataException;

/**
 * A row of values held as strings, reached by column index (0-based) or column name.
 */
public class Row implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Column[] columns;
	private String[] values;
	/** values before startEditing(), restored when validate() fails */
	private String[] original = null;

	public Row(Column... columns) {
		this.columns = columns;
		this.values = new String[columns.length];
	}

	private int indexOf(String columnName) {
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].getName().equalsIgnoreCase(columnName)) return i;
		}
		throw new IllegalArgumentException("No such column: " + columnName);
	}

	public String getValueAsString(int index) {
		return values[index];
	}

	public String getValueAsString(String columnName) {
		return values[indexOf(columnName)];
	}

	public void setValueAsString(int index, String value) {
		values[index] = value;
	}

	public void setValueAsString(String columnName, String value) {
		values[indexOf(columnName)] = value;
	}

	/** Begins an edit; validate() ends it */
	public void startEditing() {
		original = values.clone();
	}

	/**
	 * Checks every value against its column and ends the edit;
	 * if a value is refused, the values before startEditing() come back.
	 */
	public void validate() throws DataException {
		try {
			for (int i = 0; i < columns.length; i++) {
				columns[i].validate(values[i]);
			}
		} catch (DataException e) {
			if (original != null) values = original;
			throw e;
		} finally {
			original = null;
		}
	}
}

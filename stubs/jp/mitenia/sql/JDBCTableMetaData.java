/* Stand-in for the maker's jp.mitenia.sql library (not available): written from its callers in
 * src/main/java, not from the original. */
package jp.mitenia.sql;

/**
 * Column labels of the results of java.sql.DatabaseMetaData getColumns() and getTables().
 */
public class JDBCTableMetaData {
	/* getColumns() */
	public static final String COL_COLUMN_NAME = "COLUMN_NAME";
	public static final String COL_DATA_TYPE = "DATA_TYPE";
	public static final String COL_COLUMN_SIZE = "COLUMN_SIZE";
	public static final String COL_DECIMAL_DIGITS = "DECIMAL_DIGITS";
	public static final String COL_NULLABLE = "NULLABLE";

	/* getTables() */
	public static final String TABLE_CATALOG = "TABLE_CAT";
	public static final String TABLE_SCHEMA = "TABLE_SCHEM";
	public static final String TABLE_TYPE = "TABLE_TYPE";
	public static final String TABLE_NAME = "TABLE_NAME";
}

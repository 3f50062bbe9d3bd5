/* Stand-in for the maker's jp.mitenia.sql library (not available): written from its callers in
 * src/main/java, not from the original. */
package jp.mitenia.sql.exception;

import java.sql.SQLException;

/**
 * A database operation failed; wraps its cause (its SQL state and error code, if an SQLException).
 */
public class LSSQLException extends SQLException {
	private static final long serialVersionUID = 1L;

	public LSSQLException(Exception cause) {
		super(cause.getMessage(),
				(cause instanceof SQLException) ? ((SQLException) cause).getSQLState() : null,
				(cause instanceof SQLException) ? ((SQLException) cause).getErrorCode() : 0,
				cause);
	}
}

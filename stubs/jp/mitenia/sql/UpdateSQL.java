/* Stand-in for the maker's jp.mitenia.sql library (not available): written from its callers in
 * src/main/java, not from the original. */
package jp.mitenia.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.mitenia.data.Column;
import jp.mitenia.data.exception.DataException;

/**
 * An updating SQL statement run on a connection.
 * <p>
 * The SQL may hold named parameters <code>:name</code> (outside quotes); each has a {@link Column}
 * (a string column unless its type is set) and a value set as a string. A value is bound as a string
 * (the database converts it); an empty value of a non-string column is bound as NULL.
 */
public class UpdateSQL {
	private Connection connection;
	/** the SQL with each parameter replaced by '?' */
	private String jdbcSQL;
	/** parameter names in the order of the '?' */
	private final List<String> parameterNames = new ArrayList<String>();
	/** one column per distinct parameter name, upper case */
	private final Map<String, Column> columns = new LinkedHashMap<String, Column>();
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/** Sets the SQL and finds its named parameters */
	public void setSQL(String sql) {
		parameterNames.clear();
		columns.clear();
		values.clear();
		StringBuilder buff = new StringBuilder();
		int n = sql.length();
		for (int i = 0; i < n; i++) {
			char c = sql.charAt(i);
			if (c == '\'' || c == '"') {
				// quoted literal or identifier: copy through the closing quote
				int end = sql.indexOf(c, i + 1);
				end = (end < 0) ? n - 1 : end;
				buff.append(sql, i, end + 1);
				i = end;
			} else if (c == '$' && sql.startsWith("$$", i)) {
				// $$ ... $$ literal
				int end = sql.indexOf("$$", i + 2);
				end = (end < 0) ? n - 1 : end + 1;
				buff.append(sql, i, end + 1);
				i = end;
			} else if (c == ':' && i + 1 < n && Character.isJavaIdentifierStart(sql.charAt(i + 1))
					&& (i == 0 || sql.charAt(i - 1) != ':')) {
				int end = i + 1;
				while (end < n && Character.isJavaIdentifierPart(sql.charAt(end))) end++;
				String name = sql.substring(i + 1, end).toUpperCase();
				parameterNames.add(name);
				if (!columns.containsKey(name)) columns.put(name, new Column(name));
				buff.append('?');
				i = end - 1;
			} else {
				buff.append(c);
			}
		}
		jdbcSQL = buff.toString();
	}

	/** Column of the named parameter */
	public Column getColumn(String name) throws DataException {
		Column column = columns.get(name.toUpperCase());
		if (column == null) throw new DataException("No such parameter: " + name);
		return column;
	}

	public void setValueAsString(String name, String value) throws DataException {
		values.put(getColumn(name).getName(), value);
	}

	/**
	 * Runs the statement.
	 * @param isClearValues clear the parameter values afterwards
	 * @param isCheckValues refuse to run while a parameter has no value set
	 * @return the update count
	 */
	public int executeUpdate(boolean isClearValues, boolean isCheckValues) throws SQLException, DataException {
		PreparedStatement stmt = connection.prepareStatement(jdbcSQL);
		try {
			for (int i = 0; i < parameterNames.size(); i++) {
				String name = parameterNames.get(i);
				String value = values.get(name);
				if (isCheckValues && !values.containsKey(name))
					throw new DataException("No value for parameter: " + name);
				if (value == null || (value.length() == 0 && columns.get(name).getType() != Column.Type.STRING)) {
					stmt.setNull(i + 1, Types.NULL);
				} else {
					stmt.setString(i + 1, value);
				}
			}
			return stmt.executeUpdate();
		} finally {
			stmt.close();
			if (isClearValues) values.clear();
		}
	}
}

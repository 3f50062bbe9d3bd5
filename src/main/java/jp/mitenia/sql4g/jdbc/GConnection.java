package jp.mitenia.sql4g.jdbc;

import java.sql.SQLException;
import java.util.Properties;

import jp.mitenia.sql4g.SQL4G;

import org.h2.jdbc.JdbcConnection;

/**
 * A JDBC connection whose session is a GSession of an SQL4G database.
 *
 */
public class GConnection extends JdbcConnection {

	public GConnection(String url, Properties info) throws SQLException {
		super(SQL4G.connect(url, info), info.getProperty("user", ""), url);
	}
}

/*
 * Stores a url, user name and password at construction, and on each getConnection call opens a new
 * GConnection with them; nothing is reused.
 */
package jp.mitenia.sql4g.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Connections to one database for one user.
 *
 */
public class GConnectionPool {
	private final String url;
	private final Properties info = new Properties();

	public GConnectionPool(String url, String user, String password) {
		this.url = url;
		info.setProperty("user", user);
		info.setProperty("password", password);
	}

	public Connection getConnection() throws SQLException {
		// The first connection to a database with no users makes this user its admin.
		return new GConnection(url, info);
	}
}

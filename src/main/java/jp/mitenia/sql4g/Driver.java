/*
 * A JDBC driver that registers one shared instance with DriverManager when the class loads. It
 * rewrites plain or "sql4g:" database names into "jdbc:h2:sql4g:" URLs. It serves connections from
 * GConnectionPool objects kept in a static map, with one pool per database name, user and
 * password.
 */
package jp.mitenia.sql4g;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import jp.mitenia.sql4g.jdbc.GConnectionPool;

public class Driver implements java.sql.Driver {

	/**
	 * INSTANCE must be declared above the static block, because static initializers run in source
	 * order; otherwise load() would register null.
	 */
	private static final Driver INSTANCE = new Driver();
	static {
		load();
	}

	private static volatile boolean registered;
	/**
	 * Shared by every connect() call and guarded by synchronizing on the map itself.
	 */
	private static HashMap<String,GConnectionPool> pools = new HashMap<String,GConnectionPool>();

	public static String START_SQL4G_NAME = "sql4g:";
	public static String URL_PREFIX = "jdbc:h2:" + START_SQL4G_NAME;
	private static String urlOption = "";

	/**
	 * For example, "sql4g:db" and "db" both become "jdbc:h2:sql4g:db", and a name that already has
	 * URL_PREFIX is left as is; urlOption is appended last.
	 */
	static public String getURL(String name) {
		String url = name;
		if (url.startsWith(START_SQL4G_NAME)) {
			url = "jdbc:h2:" + url;
		} else if (!name.startsWith(URL_PREFIX)) {
			url =  URL_PREFIX + url;
		}
		return url + urlOption;
	}

	static boolean isRemoteDatabase(String url) {
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return true;
		}
		return false;
	}

	static String[] splitRemoteUrl(String url) {
		int pos = url.lastIndexOf("/");
		return new String[] { url.substring(0, pos), url.substring(pos + 1) };
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		try {
			// An empty Properties lets the getProperty defaults below supply "" for user and
			// password.
			if (info == null) {
				info = new Properties();
			}
			if (! isRemoteDatabase(url)) {
				// Names that carry some other scheme, such as "jdbc:mysql:x", are refused, while a
				// bare name without any colon is accepted, matching acceptsURL.
				if (! url.startsWith(URL_PREFIX) && ! url.startsWith(START_SQL4G_NAME) && url.indexOf(":") != -1) {
					throw new SQLException("invalid url:" + url);
				}
				url = getURL(url);
				String databaseName = Util.extractDatabaseName(url);
				String username = info.getProperty("user", "");
				String password = info.getProperty("password", "");
				// Including the credentials in the key gives each user and password pair on the
				// same database its own pool.
				String key = databaseName + "・" + username + "."
							 + password;
				synchronized (pools) {
					GConnectionPool pool = pools.get(key);
					// A new pool is stored only after getConnection returns, so a pool whose first
					// connection fails is not kept.
					if (pool == null)
						pool = new GConnectionPool(url, username, password);
					Connection conn = pool.getConnection();
					pools.put(key, pool);
					return conn;
				}
			} else {
				String[] urls = null;
				try {
					urls = splitRemoteUrl(url);
				} catch (Exception x) {
				}
				return null;
			}
		} catch (SQLException s) {
			throw s;
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		if (url != null) {
			return url.startsWith(URL_PREFIX) || url.startsWith(START_SQL4G_NAME) || url.indexOf(":") == -1;
		}
		return false;
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public boolean jdbcCompliant() {
		return true;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * The registered flag makes repeated calls register only once, and synchronization keeps load
	 * and unload from interleaving.
	 */
	public static synchronized Driver load() {
		try {
			if (!registered) {
				registered = true;
				DriverManager.registerDriver(INSTANCE);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return INSTANCE;
	}

	public static synchronized void unload() {
		try {
			if (registered) {
				registered = false;
				DriverManager.deregisterDriver(INSTANCE);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

}

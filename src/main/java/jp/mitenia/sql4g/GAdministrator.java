/*
 * Opens or creates the stored record of a database, then hands out a single GConnection to it. The
 * constructor either checks the credentials against an existing SQL4G.PersistenceObject or, in
 * create mode, writes a new record to Datastore. Schema-time accessors reach that record through
 * the connection's session data handler.
 */
package jp.mitenia.sql4g;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import jp.mitenia.sql4g.jdbc.GConnection;

import org.h2.message.DbException;

public class GAdministrator implements Serializable {
	private String databaseName;
	private String userId;
	private char[] password;
	private GConnection connection = null;
	private boolean createNew = false;

	/**
	 * Thrown by the constructor in create mode when a record for the name already exists.
	 */
	public static class AlreadyExistsDatabaseException extends SQLException {
		public AlreadyExistsDatabaseException(String message) {
			super(message);
		}
	}

	public static class DatabaseNotFoundException extends SQLException {
		public DatabaseNotFoundException(String message) {
			super(message);
		}

	}

	public GAdministrator(String databaseName, String user, String password) throws SQLException {
		this(databaseName, user, password, false);
	}

	/**
	 * The first lookup throws DatabaseNotFoundException when no record exists. In open mode that
	 * exception propagates to the caller; in create mode it leads to a new record being built.
	 */
	public GAdministrator(String databaseName, String user, String password,
						  boolean createNew) throws SQLException {
		if (databaseName == null || "".equals(databaseName)) {
			throw new SQLException("error : missing database name.");
		}
		this.createNew = createNew;
		this.databaseName = Util.checkDatabaseNamePrefix(databaseName);
		// A null user or password fails here with a NullPointerException before any lookup.
		this.userId = user.trim();
		this.password = password.toCharArray();

		SQL4G.PersistenceObject p = null;
		try {
			p = new SQL4G.PersistenceObject(databaseName, true);
			if (this.createNew)
				throw new AlreadyExistsDatabaseException("already exists a database infomation:" + databaseName);
			else
				p.checkPassword(user, password);

		} catch (DatabaseNotFoundException x) {
			if (!this.createNew) {
				throw x;
			}
			p = new SQL4G.PersistenceObject(databaseName, false);
			p.setAdminUsername(user);
			p.setCreateTime(System.currentTimeMillis());
			// With an empty password no hash is stored, so the record carries only the admin name
			// and creation time.
			if (password != null && password.length() > 0)
				p.setPassword(Util.toKeyPasswordHash(user, password));
			p.makePersistent(GAE.getDatastore());
		}
	}

	/**
	 * Goes through getConnection, so calling this opens the cached connection if it was not
	 * already open.
	 */
	public SQL4G.PersistenceObject getPersistenceObject() throws SQLException {
		GConnection conn = (GConnection)getConnection();
		return ((SQL4G)conn.getSession().getDataHandler()).getPersistenceObject();
	}

	public long getLastSchemaUpdateTime() {
		try {
			return getPersistenceObject().getLastSchemaUpdateTime();
		} catch (Exception x) {
			throw DbException.convert(x);
		}
	}

	public void setLastSchemaUpdateTime(long time) throws SQLException {
		getPersistenceObject().setLastSchemaUpdateTime(time);
		// The new time is stored only once makePersistent writes the record to Datastore.
		getPersistenceObject().makePersistent(GAE.getDatastore());
	}

	public String getDatabaseName() {
		return databaseName;
	}

	/**
	 * Builds GConnection directly rather than through Driver.connect, so this connection is not
	 * taken from the driver's pools; it is created once and reused.
	 */
	public Connection getConnection() throws SQLException {
		if (connection == null) {
			String url = Driver.getURL(databaseName);
			Properties p = new Properties();
			p.setProperty("user", userId);
			p.setProperty("password", new String(password));
			connection = new GConnection(url, p);
		}
		return connection;
	}
}

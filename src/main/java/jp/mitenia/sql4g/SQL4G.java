package jp.mitenia.sql4g;

import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.KeyFactory;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.h2.constant.ErrorCode;
import org.h2.engine.ConnectionInfo;
import org.h2.engine.Database;
import org.h2.engine.Session;
import org.h2.engine.User;
import org.h2.message.DbException;
import org.h2.store.fs.FileSystem;

/**
 * An H2 database whose files are kept in the datastore.
 *
 */
public class SQL4G extends Database {

	/** datastore kind of the database's own entity */
	public static String KEY_KIND = "SQL4G";

	// open databases. Key: database name ("sql4g:NAME")
	private static final HashMap<String, SQL4G> DATABASES = new HashMap<String, SQL4G>();

	// the persistence object while H2 opens the database (before the constructor returns)
	private static final ThreadLocal<PersistenceObject> OPENING = new ThreadLocal<PersistenceObject>();

	// set while H2 opens the database (see isReconnectNeeded): no initializer
	private PersistenceObject persistenceObject;
	private volatile boolean reconnectChangePending = false;

	/**
	 * Persistence object of a database: admin user, password hash, create time and file names.
	 */
	public static class PersistenceObject extends PersistenceObjectBase {
		private List<String> fileNames;

		public PersistenceObject(String databaseName, boolean exists) throws SQLException {
			key = KeyFactory.createKey(KEY_KIND, Util.checkDatabaseNamePrefix(databaseName));
			try {
				refreshEntity(GAE.getDatastore());
			} catch (EntityNotFoundException x) {
				if (exists)
					throw new GAdministrator.DatabaseNotFoundException("database not found:" + databaseName);
				entity = new Entity(key);
			}
		}

		public PersistenceObject(Entity entity) {
			this.entity = entity;
			this.key = entity.getKey();
		}

		public void checkPassword(String user, String password) throws SQLException {
			byte[] hash = (password == null || password.length() == 0) ? null : Util.toKeyPasswordHash(user, password);
			byte[] stored = entity.hasProperty("password") ? ((Blob) entity.getProperty("password")).getBytes() : null;
			if (!getAdminUsername().equals(user) || !Arrays.equals(hash, stored))
				throw new SQLException("wrong user name or password");
		}

		public String getAdminUsername() {
			return internalGetString("adminUsername");
		}

		public void setAdminUsername(String adminUsername) {
			entity.setProperty("adminUsername", adminUsername);
		}

		public void setPassword(byte[] password) {
			entity.setProperty("password", new Blob(password));
		}

		public void setCreateTime(long createTime) {
			entity.setProperty("createTime", createTime);
		}

		public long getLastSchemaUpdateTime() {
			return internalGetLong("lastSchemaUpdateTime");
		}

		public void setLastSchemaUpdateTime(long time) {
			entity.setProperty("lastSchemaUpdateTime", time);
		}

		@SuppressWarnings("unchecked")
		List<String> getFileNames() {
			if (fileNames == null) {
				Object names = entity.getProperty("fileNames");
				fileNames = names == null ? new ArrayList<String>() : new ArrayList<String>((List<String>) names);
			}
			return fileNames;
		}

		public void makePersistent(DatastoreService datastore, boolean updateTransactionId) throws SQLException {
			if (fileNames != null)
				entity.setProperty("fileNames", new ArrayList<String>(fileNames));
			super.makePersistent(datastore, updateTransactionId);
		}
	}

	/**
	 * Open a session on the database of the url, opening the database first if needed.
	 */
	public static synchronized GSession connect(String url, Properties info) throws SQLException {
		ConnectionInfo ci = new ConnectionInfo(url, info);
		SQL4G database = open(url, ci);
		synchronized (database) {
			String userName = ci.getUserName();
			byte[] hash = Util.toKeyPasswordHash(userName, info.getProperty("password", ""));
			User user = database.findUser(userName);
			if (database.getAllUsers().size() == 0) {
				user = new User(database, database.allocateObjectId(), userName, false);
				user.setAdmin(true);
				user.setUserPasswordHash(hash);
				database.setMasterUser(user);
			} else if (user == null || !user.validateUserPasswordHash(hash)) {
				throw DbException.get(ErrorCode.WRONG_USER_OR_PASSWORD).getSQLException();
			}
			return (GSession) database.createSession(user);
		}
	}

	/**
	 * The database of the url, opened (without a session) if it is not open. Even when opening
	 * fails, its file system keeps the database's files, so that they can be recovered.
	 */
	public static synchronized SQL4G open(String url) throws SQLException {
		return open(url, new ConnectionInfo(url, new Properties()));
	}

	private static SQL4G open(String url, ConnectionInfo ci) throws SQLException {
		String name = Util.extractDatabaseName(url);
		SQL4G database = DATABASES.get(name);
		if (database == null || database.isClosing()) {
			GFileSystem fs = GFileSystem.getInstance(null, name);
			if (FileSystem.getInstance(name) != fs)
				FileSystem.register(fs);
			fs.removeFiles(name);
			// H2's own threads have no datastore: no lock file watchdog, no close on exit
			ci.setProperty("FILE_LOCK", "NO");
			ci.setProperty("DB_CLOSE_ON_EXIT", "FALSE");
			ci.setProperty("TRACE_LEVEL_FILE", "0");
			OPENING.set(new PersistenceObject(Util.extractDatabaseName(name, false), true));
			try {
				database = new SQL4G(ci);
			} catch (DbException x) {
				throw x.getSQLException();
			} finally {
				OPENING.remove();
			}
			DATABASES.put(name, database);
		}
		return database;
	}

	private SQL4G(ConnectionInfo ci) {
		super(ci, null);
	}

	public PersistenceObject getPersistenceObject() {
		return persistenceObject;
	}

	public List<String> getFileNames() {
		return getPersistenceObject().getFileNames();
	}

	/**
	 * H2 asks this while it opens the database, before the first file is read:
	 * the file system gets its database here (and keeps it, even if opening fails,
	 * so that its files can be recovered). There is no other process to reconnect to.
	 */
	public boolean isReconnectNeeded() {
		if (persistenceObject == null) {
			persistenceObject = OPENING.get();
			GFileSystem.getInstance(null, getName()).setDatabase(this);
		}
		return false;
	}

	public boolean isReconnectNeeded(boolean write) {
		return false;
	}

	public boolean isReconnectChangePending() {
		return reconnectChangePending;
	}

	public boolean beforeWriting() {
		reconnectChangePending = true;
		return super.beforeWriting();
	}

	/**
	 * Sessions of this database are GSessions.
	 */
	@SuppressWarnings("unchecked")
	public synchronized Session createSession(User user) {
		Session session = super.createSession(user);
		GSession gsession = new GSession(this, user, session.getId());
		try {
			Field f = Database.class.getDeclaredField("userSessions");
			f.setAccessible(true);
			Set<Session> sessions = (Set<Session>) f.get(this);
			sessions.remove(session);
			sessions.add(gsession);
		} catch (Exception x) {
			throw DbException.convert(x);
		}
		return gsession;
	}

	public synchronized void removeSession(Session session) {
		super.removeSession(session);
		if (isClosing()) {
			// the database was closed with its last session: keep what it wrote
			reconnectModified(false);
		}
	}

	/**
	 * Write the database's changed files to the datastore (pending: whether changes are still pending after).
	 */
	synchronized void reconnectModified(boolean pending) {
		checkpoint();
		DatastoreService ds = GAE.getDatastore();
		GFileSystem fs = GFileSystem.getInstance(null, getName());
		List<String> fileNames = getFileNames();
		ds.beginTransaction();
		try {
			for (GFileObject f : fs.getFiles(getName())) {
				if (f instanceof GTempFileObject)
					continue;
				String fileName = Util.removeInstanceId(f.getName());
				switch (f.getStatus()) {
				case CREATED:
					f.applyCreate(ds);
					if (!fileNames.contains(fileName))
						fileNames.add(fileName);
					break;
				case CHANGED:
					f.applyPageBlock(ds);
					break;
				case DELETED:
					f.applyDelete(ds);
					fileNames.remove(fileName);
					fs.removeFile(f.getName());
					break;
				default:
					break;
				}
			}
			getPersistenceObject().makePersistent(ds);
			ds.getCurrentTransaction().commit();
		} catch (Exception x) {
			ds.getCurrentTransaction().rollback();
			throw DbException.convert(x);
		}
		reconnectChangePending = pending;
	}
}

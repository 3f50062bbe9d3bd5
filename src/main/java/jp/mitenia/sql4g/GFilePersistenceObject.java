/*
 * Keeps one database file as a datastore entity, keyed as a child of the database's own
 * persistence key, holding the file's length, last update time and log id. It also caches that
 * file's page leaves by page number. The constructor loads the entity, or builds a new one in
 * memory when the file is allowed not to exist. getLeaf(ds, pageNo) fills the cache on a miss.
 * refreshEntity reloads the entity and reloads the cached leaves only when lastUpdateTime has
 * changed, dropping any leaf whose entity is gone.
 */
package jp.mitenia.sql4g;

import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * for persistence Database File Info
 *
 */
public class GFilePersistenceObject extends PersistenceObjectBase {
	// to get from PersistenceObject Class
	private SQL4G database;

	// Database file's block cache map
	// Key: Database File's page no.
	// Value: Database file's page
	private HashMap<Integer, GFilePersistenceLeaf> leafMap = new HashMap<Integer, GFilePersistenceLeaf>();

	/**
	 * @param ds
	 * @param database
	 * @param name
	 * @param exists
	 * @throws SQLException
	 */
	public GFilePersistenceObject(DatastoreService ds,
			SQL4G database, String name, boolean exists)
			throws SQLException {

		this.database = database;
		// The key is derived from the database's parent key and the file name before the entity is
		// loaded by it.
		key = createKey(database.getPersistenceObject().getKey(), name);

		try {
			refreshEntity(ds);

		} catch (EntityNotFoundException x) {
			// A missing entity is an error only when the caller said the file exists. Otherwise a
			// new entity with the key's kind, name and parent is built in memory only, and nothing
			// is written here.
			if (exists)
				throw new SQLException(x);

			entity = new Entity(key.getKind(), key.getName(), key.getParent());
			entity.setProperty("databaseName", database.getName());
		}
	}

	public HashMap<Integer, GFilePersistenceLeaf> getLeafMap() {
		return leafMap;
	}

	/**
	 * Cache-only lookup that returns null for a page not yet loaded, unlike the overload taking a
	 * DatastoreService.
	 */
	public GFilePersistenceLeaf getLeaf(int pageNo) {
		return leafMap.get(pageNo);
	}

	public GFilePersistenceLeaf getLeaf(DatastoreService ds, int pageNo)
			throws SQLException {
		///// set cache map
		GFilePersistenceLeaf leaf = leafMap.get(pageNo);

		// if not in cache map, set from datastore
		if (leaf == null) {
			// On a miss the leaf is read from the datastore and cached, so later calls for the
			// same pageNo return this object until refreshEntity drops it.
			leaf = new GFilePersistenceLeaf(ds, this, pageNo);
			leafMap.put(pageNo, leaf);

			StringBuilder sb = new StringBuilder();
			sb.append("+++ getLeafBlocks from Datastore [");
			sb.append(pageNo);
			sb.append("] ");

			System.out.println(sb.toString());
		}

		return leaf;
	}

	public String getName() {
		StringBuilder sb = new StringBuilder();

		// Parent key name and file key name are joined with no separator, e.g. parent "db" and key
		// name ".data.db" give "db.data.db".
		sb.append(key.getParent().getName());
		sb.append(key.getName());

		return sb.toString();
	}

	public static Key createKey(Key datainfo, String name) {

		// Cuts as many leading characters as the database key's name has from the
		// instance-id-stripped name, so that name must start with the database name. A shorter
		// name makes substring throw StringIndexOutOfBoundsException.
		String fileName = Util.removeInstanceId(name).
			substring(datainfo.getName().length());

		// Temp files put "#" and their instance id in front of the key name, so temp files with
		// different instance ids get different keys.
		if (name.endsWith(".temp.db"))
			fileName = "#" + Util.extractInstanceId(name) + fileName;

		return KeyFactory.createKey(datainfo,
					GFilePersistenceObject.class.getSimpleName(), fileName);
	}

	public boolean refreshEntity(DatastoreService ds)
			throws EntityNotFoundException {

		// Before the first load there is no entity, so 0 stands for "unknown".
		long beforeRefresh = (entity != null) ? internalGetLong("lastUpdateTime")
				: 0;

		super.refreshEntity(ds);

		long afterRefresh = internalGetLong("lastUpdateTime");

		// An unchanged, nonzero timestamp means the cached leaves are kept as they are and false
		// is returned. A before-value of 0 always forces every cached leaf to reload.
		if (beforeRefresh != 0 && beforeRefresh == afterRefresh) {
			return false;
		}

		// An explicit iterator is used so that it.remove can drop leaves whose entities are gone
		// while iterating, without a ConcurrentModificationException.
		for (Iterator<GFilePersistenceLeaf> it = leafMap.values().iterator(); it.hasNext();) {
			GFilePersistenceLeaf p = it.next();
			try {
				p.refreshEntity(ds);

			} catch (EntityNotFoundException x) {
				it.remove();
			}
		}

		return true;
	}

	public String getDatabaseName() {
		return key.getParent().getName();
	}

	public SQL4G getDatabase() {
		return database;
	}

	public void setDatabase(SQL4G database) {
		this.database = database;
	}

	public Key getKey() {
		return key;
	}

	public long getLength() {
		return internalGetLong("length");
	}

	/**
	 * @param length
	 */
	public void setLength(long length) {
		// Only the in-memory entity changes; nothing reaches the datastore until the entity is
		// persisted.
		entity.setProperty("length", length);
	}

	public Long getLastUpdateTime() {
		return internalGetLong("lastUpdateTime");
	}

	/**
	 * @param lastUpdateTime
	 */
	public void setLastUpdateTime(long lastUpdateTime) {
		entity.setProperty("lastUpdateTime", lastUpdateTime);
	}

	public Integer getLogId() {
		Object logId = entity.getProperty("logId");
		// The datastore gives integer properties back as Long, so the value is read as a Number
		// and narrowed; an unset property yields null.
		return logId == null ? null : ((Number) logId).intValue();
	}

	/**
	 * @param logId
	 */
	public void setLogId(Integer logId) {
		entity.setProperty("logId", logId);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("{ key:");
		sb.append(key.toString());

		sb.append(", length:");
		sb.append(getLength());

		sb.append(", lastUpdateTime:");
		// The time is formatted with the Japanese locale, whatever the default locale is.
		sb.append(Util.timeToLocaleString(getLastUpdateTime(), Locale.JAPAN));

		sb.append("}");

		return sb.toString();
	}
}

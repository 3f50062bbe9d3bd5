/*
 * Stores one leaf of a file as a Datastore entity whose parent is the file's key, named "@" plus
 * the page id. The entity holds the block bytes as a Blob along with fileName, index and
 * lastUpdateTime. The decoded bytes are kept in cacheBlock and dropped when setBlock replaces them
 * or a refresh finds a changed update time.
 */
package jp.mitenia.sql4g;

import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;

import java.sql.SQLException;

public class GFilePersistenceLeaf extends PersistenceObjectBase {

	private GFilePersistenceObject filePO;
	private byte[] cacheBlock = null;
	private boolean compressed = true;

	/**
	 * Registers itself in the file's leaf map before loading. If the entity does not exist, it
	 * builds an unsaved entity with the same kind, name and parent.
	 */
	public GFilePersistenceLeaf(DatastoreService datastore, GFilePersistenceObject file, int index) throws SQLException {
		this.filePO = file;
		this.key = createKey(filePO.getKey(), index);
		filePO.getLeafMap().put(index, this);
		try {
			this.refreshEntity(datastore);
		} catch (EntityNotFoundException x) {
			this.entity = new Entity(key.getKind(), key.getName() , key.getParent());
			entity.setProperty("fileName", file.getName());
			entity.setProperty("index", new Long(index));
		}
	}

	public String getName() {
		return (String)entity.getProperty("fileName");
	}

	public int getIndex() {
		return ((Long)entity.getProperty("index")).intValue();
	}

	public static Key createKey(Key parentKey, int index) {
		return KeyFactory.createKey(parentKey, GFilePersistenceLeaf.class.getSimpleName(),
									"@" + Util.toPageID(index));
	}

	/**
	 * The old time must be read before super reloads the entity. The result is true on the first
	 * load (old time 0) or when cached bytes are now stale; it is false when nothing cached needs
	 * dropping.
	 */
	public boolean refreshEntity(DatastoreService datastore) throws EntityNotFoundException {
		long oldLastUpdateTime = entity != null ? getLastUpdateTime() : 0L;
		super.refreshEntity(datastore);
		long newLastUpdateTime = getLastUpdateTime();
		if (oldLastUpdateTime == 0L || (cacheBlock != null && oldLastUpdateTime != newLastUpdateTime)) {
			cacheBlock = null;
			return true;
		}
		return false;
	}

	/**
	 * A fresh unique time lets another instance's refreshEntity detect the change; nothing is
	 * stored until makePersistent.
	 */
	void setBlock(byte[] block, int blockSize) {
		cacheBlock = null;
		entity.setProperty("block", new Blob(block));
		entity.setProperty("lastUpdateTime", new Long(Util.getUniqueTime()));
	}

	/**
	 * When no block has been stored, a new zero array is returned on each call and not cached;
	 * only then is blockSize used.
	 */
	byte[] getBlock(int blockSize) {
		if (cacheBlock == null) {
			if (!entity.hasProperty("block")) {
				return new byte[blockSize];
			}
			cacheBlock = ((Blob)entity.getProperty("block")).getBytes();
		}
		return cacheBlock;
	}

	/**
	 * A leaf that has never been written reports 0.
	 */
	public long getLastUpdateTime() {
		return entity.hasProperty("lastUpdateTime") ? ((Long)entity.getProperty("lastUpdateTime")).longValue() : 0L;
	}
}

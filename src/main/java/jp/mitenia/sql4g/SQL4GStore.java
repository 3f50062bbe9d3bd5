/*
 * Stores a database file as paged, block-mapped data in the App Engine datastore, and reads and
 * writes it through a movable file position. The store entity holds the file length, and each
 * BlockMap child entity holds up to 256 pages as separate properties. readWrite splits each call
 * into page-sized pieces, loading BlockMaps and pages lazily. Writes only mark pages as changed,
 * and makePersistent saves the store entity and every changed BlockMap in one transaction. The
 * lastRefreshed/lastUpdated pair is compared to decide whether anything needs saving.
 */
package jp.mitenia.sql4g;

import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.h2.message.DbException;

public class SQL4GStore extends PersistenceObjectBase {

	/**
	 * Caches one datastore entity holding the pages of one block; each page is stored under an
	 * index-derived property name such as "$0012_data" with a matching "_lastUpdateTime".
	 */
	public static class BlockMap extends PersistenceObjectBase {

		/**
		 * ブロックの更新時間とデータ
		 */
		static class Block {
			private long lastUpdateTime = 0;
			private byte[] data = null;
		}
		
		/**
		 * Marker put in lastUpdateTime by setData; makePersistent replaces it with the current
		 * time before saving.
		 */
		static long UPDATED = -1;
		
		private Block blocks[] = null;
		/**
		 * Set by setData; while false, makePersistent writes nothing.
		 */
		private boolean updated = false;
		private int arraySize;
		private SQL4GStore store;

		public BlockMap(SQL4GStore store, int blockId) {
			this.store = store;
			
			// The child key's name comes from Util.toBlockMapID, so block 1 becomes "B0000001"
			// under the store's key.
			key = KeyFactory.createKey(
					store.getKey(),
					SQL4G.class.getSimpleName() + getClass().getSimpleName(),
					Util.toBlockMapID(blockId));

			// With the shift of 8 this gives 256 page slots per BlockMap.
			arraySize = 1 << store.blockSizeShift;
			blocks = new Block[arraySize];
			for (int i = 0; i < arraySize; i++) {
				blocks[i] = new Block();
			}
			
			try {
				refreshEntity(store.dss);
			} catch (EntityNotFoundException x) {
				// No entity stored yet: start a new one in memory, and save it only once a page is
				// written.
				entity = new Entity(key.getKind(), key.getName(), key.getParent());
				entity.setProperty("blockId", new Long(blockId));
			}
		}
		
		/**
		 * Returns a zero-filled page, used when a page has never been stored.
		 */
		private byte[] createEmptyBlock(int size) {
			byte[] b = new byte[size];
			for (int i = 0; i < size; i++) {
				b[i] = 0;
			}
			return b;
		}
		
		private String toAraayIndexString(int index) {
			return Util.toBlockID(index);
		}

		/**
		 * After reloading, only pages whose stored time differs from the cached one lose their
		 * cached data, so the next getData reads them again. A page still marked UPDATED differs
		 * from any stored time and is dropped too.
		 */
		public boolean refreshEntity(DatastoreService datastore) throws EntityNotFoundException {
			super.refreshEntity(datastore);
			
			// 更新されているものだけ更新する
			updated = false;
			for (int i = 0; i < arraySize; i++) {
				String sIndex = toAraayIndexString(i);
				// まだ作成されていない
				if (!entity.hasProperty(sIndex + "_lastUpdateTime")) continue;
				// 変更されている
				long newUpdateTime =  internalGetLong(sIndex + "_lastUpdateTime");
				if (blocks[i].lastUpdateTime != newUpdateTime) {
					blocks[i].lastUpdateTime = newUpdateTime;
					blocks[i].data = null;
				}
			}
			return true;
		}

		private boolean isEmpty(byte[] array) {
			if (array == null) return true;
			for (int i = 0; i < array.length; i++) {
				if (array[i] != 0) return false;
			}
			return true;
		}
		
		private boolean isEquals(byte[] array1, byte[] array2) {
			if (array1 == null || array2 == null) return false;
			if (array1.length != array2.length) return false;
			for (int i = 0; i < array1.length; i++) {
				if (array1[i] != array2[i]) return false;
			}
			return true;
		}

		/**
		 * For each page marked UPDATED, an all-zero or null page removes its data property, if one
		 * exists. Any other page is written only when it differs from the stored bytes. The entity
		 * is saved and added to store.updateEntites only when at least one property was set or
		 * removed.
		 */
		public void makePersistent(DatastoreService datastore) throws SQLException {
			int set = 0;
			int remove = 0;
			if (updated) {
				for (int i = 0; i < arraySize; i++) {
					// 変更されたもののみ更新する
					if (blocks[i].lastUpdateTime == UPDATED) {
						blocks[i].lastUpdateTime = System.currentTimeMillis();
						String sIndex = toAraayIndexString(i);
						String name = sIndex + "_data";
						if (isEmpty(blocks[i].data)) {
							if (entity.hasProperty(name)) {
								entity.removeProperty(name);
								entity.setProperty(sIndex + "_lastUpdateTime", blocks[i].lastUpdateTime);
								remove ++;
							}
						} else {
							byte[] oldData = (byte[]) getSerializableObject(toAraayIndexString(i) + "_data");
							if (!isEquals(oldData, blocks[i].data)) {
								setSerializableObject(name, blocks[i].data, false);
								entity.setProperty(sIndex + "_lastUpdateTime", blocks[i].lastUpdateTime);
								set ++;
							}
						}
					}
				}
				if (set > 0 || remove > 0) {
					super.makePersistent(datastore);

					store.updateEntites.add(entity);
					System.out.println("### blocks.makePersistent[" + key + "] set[" + set + "] remove[" + remove + "]");
				}
				updated = false;
			}
		}
		
		/**
		 * 
		 * @param blockOffset ブロックのオフセット
		 * @param dataBuff Set data buffer
		 */
		public void setData(int blockOffset, byte[] dataBuff) {
			// The page index is the offset within the block divided by the page size, so with
			// 1024-byte pages an offset of 37856 selects page 36.
			int index = blockOffset / store.pageSize;
			// データの変更
			blocks[index].lastUpdateTime = UPDATED;
			blocks[index].data = dataBuff;
			// データの存在していたBlockMapを変更あり属性する
			updated = true;
			// Adding a random value makes lastUpdated differ from lastRefreshed, so the store's
			// makePersistent will not return early.
			store.lastUpdated = System.currentTimeMillis() + store.random.nextLong();
		}
		
		/**
		 * 
		 * @param blockOffset ブロックのオフセット
		 * @return Get data buffer
		 */
		public byte[] getData(int blockOffset) {
			// Returns the cached page array itself. readWrite copies written bytes straight into
			// it before calling setData.
			int index = blockOffset / store.pageSize;
			if (blocks[index].data == null) {
				String sIndex = toAraayIndexString(index);
				if (entity.hasProperty(sIndex + "_data")) {
					blocks[index].data = (byte[]) getSerializableObject(sIndex + "_data");
				} else {
					blocks[index].data = createEmptyBlock(store.pageSize);
				}
			}
			return blocks[index].data;
		}
		
	}

	private DatastoreService dss;
	private int pageSize;
	private int blockSize;
	
	/**
	 * Each BlockMap covers 2^8 = 256 pages; blockSize is pageSize shifted by this.
	 */
	private int blockSizeShift = 8;
	
	/**
	 * Current byte offset in the file; advanced by every read and write.
	 */
	private long position;

	private long lastRefreshed;
	/**
	 * Equal to lastRefreshed when there is nothing unsaved; changed by setLength and
	 * BlockMap.setData.
	 */
	private long lastUpdated;
	
	private Random random = new Random();

	/**
	 * Entities written by the last makePersistent: the store entity first, then each BlockMap that
	 * saved changes.
	 */
	ArrayList<Entity> updateEntites = new ArrayList<Entity>();
	
	public SQL4GStore(DatastoreService datastoreService, SQL4G.PersistenceObject persistenceObject, String name, int pageSize, boolean mustExist) throws SQLException, EntityNotFoundException {
		random.setSeed(lastRefreshed);
		if (pageSize <= 0) throw new SQLException("Invalid pageSize : " + pageSize);
		this.dss = datastoreService;
		this.key = createKey(persistenceObject.getKey(), name);
		this.pageSize = pageSize;
		this.blockSize = pageSize << blockSizeShift;
		position = 0;
		
		try {
			refreshEntity(dss);
		} catch (EntityNotFoundException x) {
			// A missing store entity is an error only when mustExist is set; otherwise a new one
			// is created and saved at once.
			if (mustExist) throw x;
			entity = new Entity(key.getKind(), key.getName(), key.getParent());
			lastUpdated = System.currentTimeMillis();
			makePersistent(dss);
		}
	}

	public void makePersistent(DatastoreService datastore) {

		// Cleared on every call, so after an early return the list is empty.
		updateEntites.clear();
		
		if (lastRefreshed == lastUpdated) return;

		// commit and rollback happen here only when checkTransaction reported true; otherwise the
		// caller's transaction is left open.
		boolean newTransaction = checkTransaction(datastore);
		try {
			super.makePersistent(datastore);
			
			updateEntites.add(entity);
			
			for (BlockMap blockMap : blockMaps.values()) {
				blockMap.makePersistent(datastore);
			}
			
			if (newTransaction) {
				datastore.getCurrentTransaction().commit();
			}
			// Makes the next call return early until another change is made.
			lastRefreshed = lastUpdated;

		} catch (Exception x) {
			x.printStackTrace();
			if (newTransaction) {
				try {
					datastore.getCurrentTransaction().rollback();
				} catch (IllegalStateException ix) {
				}
			}
			throw DbException.convert(x);
		}
	}

	public boolean refreshEntity(DatastoreService datastore) throws EntityNotFoundException {
		boolean newTransaction = checkTransaction(datastore);
		try {
			super.refreshEntity(datastore);
			for (BlockMap blockMap : blockMaps.values()) {
				try {
					blockMap.refreshEntity(datastore);
				} catch (EntityNotFoundException x) {
					// Blockは作成されていない場合がある
				}
			}
			if (newTransaction) {
				datastore.getCurrentTransaction().commit();
			}
		} catch (EntityNotFoundException x) {
			if (newTransaction) datastore.getCurrentTransaction().rollback();
			throw x;
		} catch (Exception x) {
			if (newTransaction) {
				try {
					datastore.getCurrentTransaction().rollback();
				} catch (IllegalStateException ix) {
				}
			}
			throw DbException.convert(x);
		}
		// Both stamps are set to the same time, so makePersistent skips saving until the next
		// change.
		lastRefreshed = System.currentTimeMillis();
		lastUpdated = lastRefreshed;
		return true;
	}
	
	public static Key createKey(Key parentKey, String name) {
		// The instance id is removed and the parent key's name is stripped as a prefix. For parent
		// "db" and name "db#2.data", this gives "db.data", then ".data".
		String fileName = Util.removeInstanceId(name).substring(parentKey.getName().length());
		return KeyFactory.createKey(parentKey, SQL4GStore.class.getSimpleName(), fileName);
	}

	/**
	 * Lazily filled by readWrite and keyed by block id; all BlockMaps are saved and refreshed with
	 * the store.
	 */
	private HashMap<Integer, BlockMap> blockMaps = new HashMap<Integer, BlockMap>(); 
	
	public void seek(long pos) {
		position = pos;
	}

	public void readFullyDirect(byte[] b, int off, int len) {
		readFully(b, off, len);
	}

	public void readFully(byte[] b, int off, int len) {
		readWrite(b, off, len, false);
	}

	public void write(byte[] b, int off, int len) {
		readWrite(b, off, len, true);
	}

	public void close() {
		makePersistent(GAE.getDatastore());
	}

	public void sync() {
	}

	public void setLength(long newLength) {
		entity.setProperty("length", new Long(newLength));
		lastUpdated = System.currentTimeMillis() + random.nextLong();
	}

	public long length() {
		return internalGetLong("length");
	}

	private void readWrite(byte[] buff, int off, int len, boolean write) {
		// One call may span at most one block's worth of bytes, though it may cross page and block
		// boundaries.
		if (len > blockSize) throw new RuntimeException("Invalid readWrite length:" + len);
		int copyOffset = 0;
		while (len > 0) {
			// Example with pageSize 1024 (blockSize 262144): position 300000 gives block 1, offset
			// 37856, page 36, pageOff 992, so at most 32 bytes are copied before the next page.
			int blockId = (int) (position / blockSize); // ブロックID
			int blockOffset = (int) (position % blockSize); // ブロック内のオフセット
			if (!blockMaps.containsKey(blockId)) {
				blockMaps.put(blockId, new BlockMap(this, blockId));
			}
			byte[] dataBuff = blockMaps.get(blockId).getData(blockOffset);
			int pageOff = blockOffset % pageSize;
			int copyLen = Math.min(pageSize - pageOff, len);
			if (write) {
				// Writing bytes identical to the stored ones leaves the page unmarked, so it is
				// not saved again.
				if (isBlocksChanged(buff, off + copyOffset, dataBuff, pageOff, copyLen)) {
					System.arraycopy(buff, off + copyOffset, dataBuff, pageOff, copyLen);
					blockMaps.get(blockId).setData(blockOffset, dataBuff);
				}
			} else {
				System.arraycopy(dataBuff, pageOff, buff, off + copyOffset, copyLen);
			}
			len -= copyLen;
			copyOffset += copyLen;
			position += copyLen;
		}
	}

	/**
	* Checks whether the data to write differs from the data in the block.
	*
	* @return true if at least one byte differs
	*/
	boolean isBlocksChanged(byte[] src, int srcOffset, byte[] destBlock, int off, int length) {
		// Any exception, such as an index past either array's end, is rethrown as an H2
		// DbException.
		try {
			for (int i = 0; i < length; i++) {
				if (src[srcOffset + i] != destBlock[off + i]) return true;
			}
			return false;
		} catch (Exception x) {
			x.printStackTrace();
			throw DbException.convert(x);
		}
	}
}

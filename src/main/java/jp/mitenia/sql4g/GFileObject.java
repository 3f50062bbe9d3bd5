/*
 * Implements H2's FileObject on top of Datastore by splitting the file into fixed-size leaves.
 * Reads and writes move the pos cursor and copy bytes leaf by leaf. A leaf comes from updateCaches
 * if present, otherwise from its persisted GFilePersistenceLeaf. Written leaves stay in
 * updateCaches until applyCreate or applyPageBlock stores them along with length and time, and
 * applyDelete removes every leaf. status records whether the file is new, changed, open or
 * dropped, so the caller can choose which apply method to run.
 */
package jp.mitenia.sql4g;

import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.Query;

import java.io.EOFException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.h2.constant.SysProperties;
import org.h2.store.fs.FileObject;
import org.h2.util.MathUtils;

public class GFileObject implements FileObject {
	private Logger logger = Logger.getLogger(getClass().getName());
    /**
     * These defaults are replaced in the constructor, where blockSize becomes
     * SysProperties.PAGE_SIZE << 8.
     */
    protected int blockSizeShift = 19;
    protected int blockSize = 1 << blockSizeShift;
    protected int blockSizeMask = blockSize - 1;
	protected byte[] buffer = new byte[blockSize * 2];

    private String name;
    protected long pos;
    protected long length;
	protected int leafSize;		// ※ リーフ数
	protected SQL4G database = null;
	protected GFilePersistenceObject filePO = null;
	/**
	 * Maps a leaf index to a block that is newly allocated or modified and not yet persisted; it
	 * is emptied on flush and on refresh.
	 */
	protected HashMap<Integer, byte[]> updateCaches = new HashMap<Integer, byte[]>();
	private Status status;

	/**
	 * Loads or starts the file named newFileName in the given database; no bytes are copied from
	 * this file.
	 */
	public GFileObject clone(SQL4G database, String newFileName) {
		try {
			GFileObject newFile = new GFileObject(database, newFileName);
			return newFile;
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}

	/**
	 * Floor division, e.g. with a blockSize of 1024, length 2500 falls in leaf 2.
	 */
	protected int toLeafIndex(long length) {
		return (int)(length / blockSize);
	}

	GFileObject(SQL4G database, String name) throws SQLException {
		this.name = name;
		this.database = database;
		blockSizeShift = 8;
		blockSize = SysProperties.PAGE_SIZE << blockSizeShift;
		// Masking with blockSize - 1 gives offsets within a leaf only when blockSize is a power of
		// two.
		blockSizeMask = blockSize - 1;
		buffer = new byte[blockSize * 2];
		try {
			filePO = new GFilePersistenceObject(GAE.getDatastore(), database, name, true);
			length = filePO.getLength();
			// Rounding up counts a partial last leaf, so a length of 2500 with 1024-byte leaves
			// gives leafSize 3.
			long newLength = MathUtils.roundUpLong(length, blockSize);
			leafSize = toLeafIndex(newLength);
			status = Status.OPENED;
		} catch (Exception x) {
			// A missing file entity means a new file: it starts empty in CREATED status with
			// filePO null until applyCreate.
			if (x.getCause() instanceof EntityNotFoundException) {
				filePO = null;
				length = 0L;
				leafSize = 0;
				status = Status.CREATED;
				setUpdateState();
			} else if (x.getCause() instanceof SQLException) {
				throw (SQLException)x.getCause();
			} else
				throw new SQLException(x);
		}
		updateCaches.clear();
	}

	/**
	 * Returns false without touching length or caches when the entity reports no change; otherwise
	 * it reloads the length and discards unsaved leaf edits.
	 */
	public boolean refresh(DatastoreService datastore) throws SQLException {
		setStatus(Status.OPENED);
		try {
			if (! getPersistenceObject().refreshEntity(datastore))
				return false;
			length = filePO.getLength();
			long newLength = MathUtils.roundUpLong(length, blockSize);
			leafSize = toLeafIndex(newLength);
			clearUpdateCache();
			return true;
		} catch (EntityNotFoundException x) {
			throw new SQLException(x);
		}
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Only OPENED moves to CHANGED; CREATED and DELETED are kept, so a new file is still created
	 * and a dropped one stays dropped.
	 */
	void setUpdateState() {
		switch (status) {
		case OPENED:
			status = Status.CHANGED;
			break;
		}
	}

	void setDeleteState() {
		status = Status.DELETED;
	}

	public long length() {
		return length;
	}

	/**
	 * On shrink, the tail of the last partial leaf is zeroed so that growing the file again reads
	 * zeros. For example, with 1024-byte leaves and newLength 2500, bytes 452 to 1023 of leaf 2
	 * are cleared.
	 */
	public void setFileLength(long newLength) {
		if (newLength < length()) {
			pos = Math.min(pos, newLength);
			changeLength(newLength);
			long end = MathUtils.roundUpLong(newLength, blockSize);
			if (end != newLength) {
				int lastLeafIndex = toLeafIndex(newLength);
				byte[] blocks;
				try {
					blocks = getLeafBlocks(lastLeafIndex);
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
				for (int i = (int)(newLength & blockSizeMask); i < blockSize; i++) {
					blocks[i] = 0;
				}
				setLeafBlocks(lastLeafIndex, blocks);
			}
		} else if (newLength > length()) {
			changeLength(newLength);
		}
	}

	public void seek(long pos) {
		this.pos = pos;
	}

	/**
	 * Marks the file changed, then trims leafSize to the rounded new length; on growth,
	 * checkPageSize appends zero leaves.
	 */
	private void changeLength(long newLength) {
		setUpdateState();
		length = newLength;
		newLength = MathUtils.roundUpLong(newLength, blockSize);
		// leaves cut off by a shorter length are filled anew when the file grows again
		leafSize = Math.min(leafSize, toLeafIndex(newLength));
		checkPageSize(toLeafIndex(newLength));
	}

	/**
	 * Only ever grows leafSize, putting a fresh zero block into updateCaches for each index from
	 * leafSize up to newSize - 1.
	 */
	private void checkPageSize(int newSize) {
		if(leafSize == newSize) {
			return;
		}
		while(leafSize < newSize) {
			updateCaches.put(leafSize++, new byte[blockSize]);
		}
	}

	/**
	 * A read past the end throws EOFException unless len is 0, while a write past the end first
	 * extends the file. Each pass copies up to the end of the current leaf. For example, with
	 * 1024-byte leaves, pos 1000 and len 100 copy 24 bytes into leaf 0, then 76 bytes at offset 0
	 * of leaf 1.
	 */
	private void readWrite(byte[] buff, int off, int len, boolean write) throws IOException, SQLException {
		long end = pos + len;
		if (end > length()) {
			if (!write) {
				if (len == 0) {
					return;
				}
				throw new EOFException("File: " + name + " pos:" + pos + " len:" + len + " end:" + end + " length:" + length() + " page:" + toLeafIndex(pos));
			}
			changeLength(end);
		}
		int l;
		for(; len > 0; len -= l) {
			l = (int)Math.min(len, blockSize - (pos & blockSizeMask));
			int leafIndex = toLeafIndex(pos);
			checkPageSize(leafIndex);
			byte[] blocks = getLeafBlocks(leafIndex);
			int blockOffset = (int)(pos & blockSizeMask);
			if(write) {
				System.arraycopy(buff, off, blocks, blockOffset, l);
				// Putting the block back into the cache ensures a leaf read from Datastore is also
				// written on the next flush.
				setLeafBlocks(leafIndex, blocks);
			}
			else
				System.arraycopy(blocks, blockOffset, buff, off, l);
			off += l;
			pos += l;
		}
	}

	/**
	 * A NullPointerException, as when filePO is still null for a created file, yields a
	 * zero-filled block.
	 */
	private byte[] getLeafBlocks(int index) throws SQLException {
		byte[] blocks = updateCaches.get(index);
		if (blocks == null) {
			try {
				blocks = filePO.getLeaf(GAE.getDatastore(), index).getBlock(blockSize);
			} catch (NullPointerException x) {
				blocks = new byte[blockSize];
			}
		}
		return blocks;
	}

	public void clearUpdateCache() {
		updateCaches.clear();
	}

	private void setLeafBlocks(int index, byte[] blocks) {
		updateCaches.put(index, blocks);
	}

	/**
	 * Creates the file entity first so that leaves can be keyed under it, then writes the cached
	 * leaves and attributes.
	 */
	public void applyCreate(DatastoreService datastore) throws SQLException {
		System.out.println("+++ jdoApplyCreate " + getName() + " +++");
		filePO = new GFilePersistenceObject(datastore, database, name, false);
		internalUpdateBlocks(datastore);
		status = Status.OPENED;
	}

	/**
	 * An ancestor query on the file's key finds every persisted leaf entity; each is deleted
	 * before the file entity itself.
	 */
	public void applyDelete(DatastoreService datastore) throws SQLException {
		System.out.println("--- jdoApplyDelete " + getName() + " ---");
		if (filePO == null)
			return;
		Query query = new Query(GFilePersistenceLeaf.class.getSimpleName(), filePO.getKey());
		for (Entity page : datastore.prepare(query).asIterable()) {
			datastore.delete(page.getKey());
		}
		filePO.getLeafMap().clear();
		filePO.deletePersistent(datastore);
		updateCaches.clear();
	}

	public void applyPageBlock(DatastoreService datastore) throws SQLException {
		System.out.println("=== jdoApplyPageBlock " + getName() + " ===");
		internalUpdateBlocks(datastore);
		status = Status.OPENED;
	}

	/**
	 * getLeaf loads or starts each leaf entity before its block is replaced and saved. The cache
	 * is cleared only after every leaf and the attributes are stored, so a failed write leaves it
	 * intact.
	 */
	private void internalUpdateBlocks(DatastoreService datastore) throws SQLException {
		GFilePersistenceLeaf newPage = null;
		byte[] newBlock = null;
		for (Map.Entry updated : updateCaches.entrySet()) {
			int index = (Integer)updated.getKey();
			newBlock = updateCaches.get(index);
			System.out.println("--- setLeafBlocks from Datastore [" + index + "] " + blockSize + "bytes.");
			newPage = filePO.getLeaf(datastore, index);
			newPage.setBlock(newBlock, blockSize);
			newPage.makePersistent(datastore);
		}
		applyFileAttribute(datastore);
		updateCaches.clear();
	}

	public void applyFileAttribute(DatastoreService datastore) throws SQLException {
		filePO.setLength(length);
		long t = System.currentTimeMillis();
		filePO.setLastUpdateTime(t);
		filePO.makePersistent(datastore);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		// Marking the state before writing lets the caller see the file as CHANGED even if the
		// copy then fails.
		setUpdateState();
		try {
			readWrite(b, off, len, true);
		} catch (SQLException x) {
			throw new IOException(x.getCause());
		}
	}


	public void readFully(byte[] b, int off, int len) throws IOException {
		try {
			readWrite(b, off, len, false);
		} catch (SQLException x) {
			throw new IOException(x.getCause());
		}
	}

	public long getFilePointer() {
		return pos;
	}

	void delete() {
		setDeleteState();
	}

	/**
	 * Closing only rewinds the cursor; cached leaves stay unsaved until an apply method runs.
	 */
	public void close() {
		pos = 0L;
	}

	public void sync() {
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns 0 for a file that has no persisted entity yet.
	 */
	public long getLastModified() {
		return filePO == null ? 0L : filePO.getLastUpdateTime();
	}

	public Status getStatus() {
		return status;
	}

	public GFilePersistenceObject getPersistenceObject() {
		return filePO;
	}

	class IntegerComparator  implements Comparator{
		public int compare( Object o1, Object o2 ) {
          Integer s1 = (Integer)o1;
          Integer s2 = (Integer)o2;
          return s1.compareTo( s2 );
		}
	}

	public enum Status {
		/** Open file status. */
		OPENED,

		/** Changed file status. */
		CHANGED,

		/** Create new file status. */
		CREATED,

		/** Drop file status. */
		DELETED,
	};
}

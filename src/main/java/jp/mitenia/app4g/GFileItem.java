/*
 * Keeps upload items in the App Engine datastore instead of memory. For a file item, the stream
 * from getOutputStream buffers the bytes and, on close, saves them as a GFileStorage entity under
 * the item's key. A form field keeps its value in a byte array on the item. Reads reload the
 * entity by key on each call. Items form a chain through stored next keys: write walks the chain
 * from this item to link and finalize each chunk, and FullReadInputStream reads the chain back as
 * one continuous stream.
 */
package jp.mitenia.app4g;

import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreTimeoutException;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.apphosting.api.DeadlineExceededException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import jp.mitenia.file.server.AbstractFileItem;
import jp.mitenia.sql4g.GAE;
import jp.mitenia.sql4g.Util;

/**
 * GFileItem <br>
 * GAE (Google App Engine) のデータストアに保存する FileItem.
 *
 */
public class GFileItem extends AbstractFileItem implements Serializable {

	/** データストアサービス取得 */
	public static DatastoreService getDatastore() { return GAE.getDatastore(); }

	/** データストアに書きこむOutputStream */
	public static class DatastoreOutputStream extends ByteArrayOutputStream {
		/**
		 * Item whose key or form-field value receives the buffered bytes when the stream is
		 * closed.
		 */
		private GFileItem fileItem;

		/**
		 * コンストラクタ
		 * @param fileItem reference to the {@link GFileItem} instance
		 */
		public DatastoreOutputStream(GFileItem fileItem) { this.fileItem = fileItem; }

		/**
		 * {@inheritDoc}
		 * <p>
		 * 書き込まれた内容をデータストア (フォームフィールドの場合は値) に保存する.
		 */
		public void close() throws IOException {
			// A form field keeps its bytes on the item; anything else becomes an entity with the
			// same key as the item.
			if( ! fileItem.isFormField()) {
				try {
					byte[] bytes = toByteArray();
					
					// An empty buffer creates no entity and only marks the item empty.
					if( bytes != null && bytes.length > 0 ) {
						GFileStorage fileStorage = new GFileStorage(fileItem.key, bytes);
						
						// The temporary flag copied from the item is what lets write later pick
						// out this chunk to give it a sequence and a next link.
						fileStorage.setSize(bytes.length);
						fileStorage.setTemporary(fileItem.isTemporary());
						fileStorage.setCreateTimestamp(System.currentTimeMillis());
						
						fileStorage.makePersistent(GFileItem.getDatastore());
						
						fileItem.setEmpty(false);
					} else {
						// blank file
						fileItem.setEmpty(true);
					}
				} catch (SQLException e) {
					// Storage failures are rethrown as IOException, so callers of close see an
					// ordinary stream error.
					throw new IOException(e);
				}
			} else {
				// After close this value is never null, so get and getSize can rely on it for form
				// fields.
				fileItem.formFieldValue = toByteArray();
				fileItem.setEmpty(fileItem.formFieldValue.length == 0);
			}
		}

		public void flush() throws IOException {
			super.flush();
		}

		public synchronized void write(byte[] b, int off, int len) {
			super.write(b, off, len);
		}

		public synchronized void write(int b) {
			super.write(b);
		}

	}

	/**
	 * Datastore key shared by this item and its entity; it is package-visible so the output stream
	 * and write can reach it, including the next item's key.
	 */
	Key key;

	/**
	 * Holds a value only for form fields, and stays null until the output stream is closed.
	 */
	private byte[] formFieldValue;

	private boolean exists = false;


	/**
	 * コンストラクタ
	 * @param file
	 * @throws UnsupportedEncodingException
	 */
	public GFileItem(File file) throws UnsupportedEncodingException {
		// The file's string form must be an encoded key string, because createKey(File) parses it
		// with KeyFactory.stringToKey; the same text is used as the file name.
		super("", "", false, file.toString());
		key = GFileStorage.createKey(file);
	}

	/**
	 * コンストラクタ
	 * @param key ストレージのKey
	 */
	public GFileItem(Key key) {
		// The encoded key string is used as the file name, so it matches what getId returns.
		super("", "", false, KeyFactory.keyToString(key));
		this.key = key;
	}

	/**
	 * コンストラクタ
	 * @param fieldName
	 * @param contentType
	 * @param isFormField
	 * @param fileName
	 */
	public GFileItem(String fieldName, String contentType, boolean isFormField, String fileName) {
		super(fieldName, contentType, isFormField, fileName);
		// A new key name is built from this object's hash code combined with Util.getUniqueTime(),
		// passed through Util.toPageID.
		key = GFileStorage.createKey(Util.toPageID(hashCode() + Util.getUniqueTime()));
	}

	/** {@inheritDoc} */
	public void delete() {
		// The entity is loaded before it is deleted, so a missing entity surfaces as a
		// RuntimeException wrapping EntityNotFoundException.
		if( ! isFormField()) {
			try {
				getFileStorage().deletePersistent(getDatastore());

				System.out.println("### delete() : "+ key);
			} catch(Exception e) { throw new RuntimeException(e); }
		}
	}

	/** 存在チェック */
	public boolean isExists() {
		// Existence is tested by loading the entity: not found gives false, and any other failure
		// is rethrown unchecked.
		try {
			new GFileStorage(key);
			return true;
		} catch (EntityNotFoundException e) {
			return false;
		} catch (Exception e) { throw new RuntimeException(e); }
	}

	private GFileStorage getFileStorage() {
		try {
			return new GFileStorage(key);
		} catch (Exception e) { throw new RuntimeException(e); }
	}

	/** {@inheritDoc} */
	public byte[] get() {
		if( ! isFormField()) {
			return getFileStorage().getBytes();
		} else {
			return formFieldValue;
		}
	}

	/** {@inheritDoc} */
	public InputStream getInputStream() throws IOException {
		if( ! isFormField()) {
			try {
				return getFileStorage().getInputStream();
			} catch(Exception e) { throw new RuntimeException(e); }
		} else {
			return null;
		}
	}

	/** {@inheritDoc} */
	public OutputStream getOutputStream() throws IOException {
		return new DatastoreOutputStream(this);
	}

	/** {@inheritDoc} */
	public long getSize() {
		if( ! isFormField()) {
			try {
				// This is the stored byte count, not the entity's size property.
				return getFileStorage().getBytes().length;
			} catch(Exception e) { throw new RuntimeException(e); }
		} else {
			return formFieldValue.length;
		}
	}

	/** {@inheritDoc} */
	public String getString() { return new String(get()); }

	/** {@inheritDoc} */
	public String getString(String enc) throws UnsupportedEncodingException {
		return new String(get(), enc);
	}

	/** {@inheritDoc} */
	public boolean isInMemory() {
		return false;
	}

	/** 全数読み込みストリーム */
	static class FullReadInputStream extends InputStream {
		/**
		 * The chunk currently being read; it is replaced each time its buffer runs out.
		 */
		GFileStorage storage;
		byte[] buff;
		int pos = 0;

		public FullReadInputStream(GFileStorage storage) {
			this.storage = storage;
			buff = this.storage.getBytes();
		}

		/** {@inheritDoc} */
		public int read() throws java.io.IOException {
			// Masking maps a signed byte to 0–255, so a 0xFF byte is never mistaken for the EOF
			// value -1.
			if(pos < buff.length) return buff[pos++] & 0xFF;

			/* 次のストレージが存在しない */
			if( ! storage.hasNextStorage()) return -1;	// EOF

			try {
				storage = storage.getNextStorage();
			} catch (EntityNotFoundException e) { throw new IOException(e); }

			/* 全数置き換え */
			buff = storage.getBytes();
			pos = 0;

			// An empty chunk ends the stream, even if further chunks follow it.
			return buff.length == 0 ? -1 : buff[pos++] & 0xFF;
		}

	}

	/** 全数読み込みストリーム取得 */
	public InputStream getFullReadInputStream(File parent) throws Exception {
		return new FullReadInputStream(getFileStorage());
	}

	/** {@inheritDoc} */
	public void write(File file) throws Exception {
		try {
			GFileItem item = this;

			long start = System.currentTimeMillis();

			// The ten-second budget only triggers a printed line; the loop keeps going past it.
			long timeLimit = start + 10000;

			System.out.println("@@@@ storage write start");

			while( item != null) {

				GFileStorage storage = item.getFileStorage();

				// Only chunks still marked temporary are changed, so running write again skips
				// chunks that are already linked.
				if(storage.getTemporary()) {
					storage.setSequence(item.getParams().splitSequence);
					storage.setTemporary(false);
					storage.setSize(item.getParams().individualDataSize);
					storage.setTotalSize(item.getTotalSize());

					storage.setFinal(item.getParams().isFinal);

					// 次のアイテムのKeyをNextに設定し、最後は NULL
					if( item.getNextItem() != null) storage.setNextStorageKey(((GFileItem)item.getNextItem()).key);
					else
						storage.setNextStorageKey(null);

					System.out.println("@ write: ["+ storage.getSequence() +"] "+ storage.getKey());
					storage.makePersistent(getDatastore());

					if( System.currentTimeMillis() > timeLimit) {
						System.out.println("@@@@ storage write end [ Limit Exceeded ] !!!");
					}
				}

				// getNextItem may rebuild the next item from the next key stored in this chunk's
				// entity.
				item = (GFileItem)item.getNextItem();
			}

			System.out.println("@@@@ storage write end");
		} catch(DeadlineExceededException dx) {
			dx.printStackTrace();

			throw new GLimitExceededException(dx);
		} catch(DatastoreTimeoutException dt) {
			dt.printStackTrace();

			throw new GLimitExceededException(dt);
		}
	}

	/* ID取得 */
	public String getId() {
		return KeyFactory.keyToString(key);
	}

	/** {@inheritDoc} */
	public AbstractFileItem getNextItem() {
		// The next item is cached after the first lookup. Otherwise it is rebuilt from the
		// entity's next key, and a null key ends the chain without caching anything.
		if( nextItem == null) {
			// Storageから生成する.
			GFileStorage storage = getFileStorage();
			Key nextItemKey = storage.getNextStorageKey();

			if( nextItemKey == null)
				return null;
			else
				nextItem = new GFileItem(nextItemKey);
		}

		return nextItem;
	}

}

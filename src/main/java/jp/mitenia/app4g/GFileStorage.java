/*
 * Wraps one datastore Entity that holds a chunk of file bytes as a Blob, plus properties for size,
 * total size, sequence, temporary and final flags, creation time and the next chunk's key. Chunks
 * form a singly linked chain through nextStorageKey, which hasNextStorage and getNextStorage
 * follow. The key-only constructor loads an existing entity. The key-and-bytes constructor builds
 * a new one that is saved only when the caller invokes makePersistent.
 */
package jp.mitenia.app4g;

import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import jp.mitenia.sql4g.GAE;
import jp.mitenia.sql4g.PersistenceObjectBase;

/**
 * GFileStorage
 * Google App Engine version of DAO (MySQL)
 *
 */
public class GFileStorage extends PersistenceObjectBase {

	/** 次のStorageが存在するか */
	public boolean hasNextStorage() {
		// A missing property and a null value both mark this chunk as the last one.
		if( entity.hasProperty("nextStorageKey") && getNextStorageKey() != null) {
			return true;
		} else {
			return false;
		}
	}

	/** 次のStorageを取得 */
	public GFileStorage getNextStorage() throws EntityNotFoundException {
		if( ! hasNextStorage()) {
			return null;
		} else {
			return new GFileStorage(getNextStorageKey());
		}
	}

	/** データストアサービス取得 */
	public static DatastoreService getDatastore() { return GAE.getDatastore(); }

	/** IDからKeyを生成 */
	public static Key createKey(String id) {
		// Every chunk key uses this class's simple name as its kind.
		return KeyFactory.createKey(GFileStorage.class.getSimpleName(), id);
	}

	/** FileからKeyを生成 */
	public static Key createKey(File file) throws UnsupportedEncodingException {
		// The path text is parsed as an encoded key, so it must be a string produced by
		// KeyFactory.keyToString.
		return KeyFactory.stringToKey(file.toString());
	}

	/**
	 * コンストラクタ
	 * <p>要求データのストレージ取得</p>
	 * @param key
	 * @throws EntityNotFoundException 
	 */
	public GFileStorage(Key key) throws EntityNotFoundException {

		setKey(key);
		// GFileItem.isExists relies on this load throwing EntityNotFoundException when no entity
		// has this key.
		refreshEntity(getDatastore());
	}

	/**
	 * コンストラクタ
	 * <p>ファイルインスタンス作成用 (書き込み用）</p>
	 * @param key
	 * @param bytes
	 * @throws SQLException
	 */
	public GFileStorage(Key key, byte[] bytes) throws SQLException {

		// Kind, name and parent are copied from the key, so the new entity is stored under the
		// same key as its item.
		entity = new Entity(key.getKind(), key.getName(), key.getParent());
		entity.setProperty("bytes", new Blob(bytes));		// blob型
	}

	/** 最後のデータ (file writen finished) */
	public boolean isFinal() {
		// Unboxing needs the property to be present; only write sets it, when it finalizes a
		// temporary chunk.
		return (Boolean)entity.getProperty("isFinal");
	}

	public void setFinal(boolean isFinal) {
		entity.setProperty("isFinal", new Boolean(isFinal));
	}

	/** 順序取得 */
	public int getSequence() {
		return internalGetInteger("sequence");
	}

	public void setSequence(int sequence) {
		entity.setProperty("sequence", sequence);
	}

	/**
	 * 次のKey を取得
	 * つまり、このKeyを持つインスタンスがある場合は次のデータが存在する。
	 * このKeyがNullになっているものが最後.
	 */
	public Key getNextStorageKey() {
		return (Key) entity.getProperty("nextStorageKey");
	}

	/**
	 * 次のKey を設定
	 */
	public void setNextStorageKey(Key nextStorageKey) {
		entity.setProperty("nextStorageKey", nextStorageKey);
	}

	/** コンテントデータ */
	public byte[] getBytes() {
		return ((Blob)entity.getProperty("bytes")).getBytes();
	}

	/** InputStream インスタンス取得 */
	public InputStream getInputStream() {
		return new ByteArrayInputStream(getBytes());
	}

	/** 一時ファイル */
	public boolean getTemporary() {
		// The output stream's close sets this on every stored chunk, which is what write checks.
		return (Boolean)entity.getProperty("isTemporary");
	}

	public void setTemporary(boolean temporary) {
		entity.setProperty("isTemporary", new Boolean(temporary));
	}

	/** データサイズ */
	public long getSize() {
		return internalGetLong("size");
	}

	public void setSize(long size) {
		entity.setProperty("size", new Long(size));
	}

	/** 全体のデータサイズ */
	public long getTotalSize() {
		return internalGetLong("totalSize");
	}

	public void setTotalSize(long totalSize) {
		entity.setProperty("totalSize", new Long(totalSize));
	}

	/** 作成日時 */
	public long getCreateTimestamp() {
		return internalGetLong("createTimestamp");
	}

	public void setCreateTimestamp(long timestamp) {
		entity.setProperty("createTimestamp", new Long(timestamp));
	}

}

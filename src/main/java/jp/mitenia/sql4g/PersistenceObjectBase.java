/*
 * Wraps one datastore Entity and its Key, giving subclasses typed property readers and public
 * methods to reload, save and delete the entity inside a transaction. checkTransaction decides
 * whether a call must open its own transaction. refreshEntity, makePersistent and deletePersistent
 * then finish only a transaction they opened themselves, so a caller's transaction is left for the
 * caller. Serializable values are stored as Blob properties, optionally compressed, with an extra
 * "<name>_Length" property that tells the reader which decoder to use.
 */
package jp.mitenia.sql4g;

import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.Transaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

public class PersistenceObjectBase {
	protected Key key;
	protected Entity entity;
	/**
	 * Returns true only when getCurrentTransaction threw, meaning none was active, and a new
	 * transaction was begun here; the caller then owns it and must commit or roll it back.
	 */
	protected boolean checkTransaction(DatastoreService datastore) {
		try {
			datastore.getCurrentTransaction();
			return false;
		} catch (IllegalStateException | NoSuchElementException x) {
			datastore.beginTransaction();
			return true;
		}
	}
	/**
	 * Always returns true; a missing entity surfaces as EntityNotFoundException and leaves the
	 * previous entity in place.
	 */
	public boolean refreshEntity(DatastoreService datastore)
			throws EntityNotFoundException {
		boolean newTransaction = checkTransaction(datastore);
		try {
			entity = datastore.get(key);
		} finally {
			// A transaction opened here only for the read is rolled back, not committed, since
			// nothing was written.
			if (newTransaction) {
				try {
					datastore.getCurrentTransaction().rollback();
				} catch (IllegalStateException x) {
				}
			}
		}
		return true;
	}
	/**
	 * Returns "" rather than null when the property was never written; requires entity to be
	 * loaded.
	 */
	public String getTransactionId() {
		if (entity.hasProperty("transactionId") == false)
			return "";
		return (String) entity.getProperty("transactionId");
	}
	/**
	 * Persist the underlying entity, in a new transaction if none is active.
	 * 
	 * @param datastore
	 * @throws SQLException
	 *             if a concurrency conflict or another error is detected.
	 */
	public void makePersistent(DatastoreService datastore) throws SQLException {
		makePersistent(datastore, false);
	}
	/**
	 * Persist the underlying entity.
	 * 
	 * @param datastore
	 * @param updateTransactionId
	 *          Store the current transaction id in the entity before put.
	 * @throws SQLException
	 *             if a concurrency conflict or another error is detected.
	 */
	public void makePersistent(DatastoreService datastore,
			boolean updateTransactionId) throws SQLException {
		boolean newTransaction = checkTransaction(datastore);
		// Taken after checkTransaction, so curtx is either the caller's transaction or the one
		// just begun.
		Transaction curtx = datastore.getCurrentTransaction();
		try {
			if (updateTransactionId) {
				// Set before put so the id is saved by the same write.
				entity.setProperty("transactionId", curtx.getId());
			}
			datastore.put(entity);
			// Only a transaction opened by this call is committed here.
			if (newTransaction) {
				curtx.commit();
			}
		} catch (ConcurrentModificationException e) {
			if (newTransaction) {
				try {
					curtx.rollback();
				} catch (IllegalStateException e1) {
					// Ignored: no transaction active any more.
				}
			}
			// A ConcurrentModificationException from put or commit is reported with the key so
			// callers can tell a conflict from other failures.
			throw new SQLException("Optimistic concurrency control error at ["
					+ key.toString() + "]");
		} catch (Exception x) {
			// Any other failure rolls back an owned transaction and is wrapped with its cause.
			if (newTransaction) {
				try {
					curtx.rollback();
				} catch (IllegalStateException x1) {
				}
			}
			throw new SQLException(x);
		}
	}
	/**
	 * Uses the same transaction ownership and error mapping as makePersistent, but deletes by key
	 * only and leaves the entity field as it was.
	 */
	public void deletePersistent(DatastoreService datastore) throws SQLException {
		boolean newTransaction = checkTransaction(datastore);
		Transaction curtx = datastore.getCurrentTransaction();
		try {
			datastore.delete(key);
			if (newTransaction) {
				curtx.commit();
			}
		} catch (ConcurrentModificationException e) {
			if (newTransaction) {
				try {
					curtx.rollback();
				} catch (IllegalStateException e1) {
					// Ignored: no transaction active any more.
				}
			}
			throw new SQLException("Optimistic concurrency control error at ["
					+ key.toString() + "]");
		} catch (Exception x) {
			if (newTransaction) {
				try {
					curtx.rollback();
				} catch (IllegalStateException x1) {
				}
			}
			throw new SQLException(x);
		}
	}
	public Key getKey() {
		return key;
	}
	public void setKey(Key key) {
		this.key = key;
	}
	/**
	 * Any Number is accepted and narrowed with intValue; an absent property reads as 0.
	 */
	protected int internalGetInteger(String propertyName) {
		if (entity.hasProperty(propertyName)) {
			Object value = entity.getProperty(propertyName);
			return ((Number) value).intValue();
		}
		return 0;
	}
	protected long internalGetLong(String propertyName) {
		// An absent property reads as 0; a present one must be a Long.
		return entity.hasProperty(propertyName) ? (Long) entity
				.getProperty(propertyName) : 0;
	}
	protected String internalGetString(String propertyName) {
		// An absent property reads as "" rather than null.
		return entity.hasProperty(propertyName) ? (String) entity
				.getProperty(propertyName) : "";
	}
	public void setSerializableObject(String propertyName, Serializable object) {
		setSerializableObject(propertyName, object, true);
	}
	/**
	 * 
	 * @param propertyName
	 * @param object
	 * @param compress
	 *          if true : store the serialized object compressed.
	 */
	public void setSerializableObject(String propertyName, Serializable object,
			boolean compress) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(object);
			// The bytes stored come from Util.objectToBytes; an IOException, such as a
			// non-serializable object, is rethrown unchecked.
			byte[] b = Util.objectToBytes(propertyName, object);
			// For property "data" the size lives in "data_Length" and holds the uncompressed byte
			// count.
			String lengthName = propertyName + "_Length";
			if (compress) {
				entity.setProperty(lengthName, new Integer(b.length));
				entity.setProperty(propertyName, new Blob(Util.compress(b)));
			} else {
				// A stale length property is removed so the reader does not treat the plain blob
				// as compressed.
				if (entity.hasProperty(lengthName)) {
					entity.removeProperty(lengthName);
				}
				entity.setProperty(propertyName, new Blob(b));
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	/**
	 * Returns null when the property is absent or null; the presence of the length property
	 * selects the decompressing overload of Util.bytesToObject.
	 */
	public Serializable getSerializableObject(String propertyName) {
		if (entity.hasProperty(propertyName) == false
				|| entity.getProperty(propertyName) == null)
			return null;
		byte[] b = ((Blob) entity.getProperty(propertyName)).getBytes();
		String lengthName = propertyName + "_Length";
		if (entity.hasProperty(lengthName)) {
			int len = internalGetInteger(lengthName);
			return Util.bytesToObject(b, len);
		}
		return Util.bytesToObject(b);
	}
}

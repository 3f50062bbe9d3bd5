/*
 * A GFileObject variant that writes its changes to the datastore right away, each in its own
 * datastore transaction. This covers creation, length changes, close, sync, deletion and writes
 * once updateCaches holds more than one entry. It keeps the database's file name list in step,
 * adding its name on creation and removing it on deletion. clone copies the file page by page into
 * a new temp file under another name, in one transaction.
 */
package jp.mitenia.sql4g;

import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Query;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Temporary Database File.
 *
 */
public class GTempFileObject extends GFileObject {

	public GTempFileObject clone(SQL4G database, String newFileName) {

		try {
			// Pending pages are stored first and the file is then refreshed, so the query below
			// sees the current pages.
			sync();

			DatastoreService ds = GAE.getDatastore();
			refresh(ds);

			// An ancestor query for every leaf entity under this file's key, which means all of
			// its pages.
			Query q = new Query(GFilePersistenceLeaf.class.getSimpleName(),
					filePO.getKey());

			GTempFileObject newFile = new GTempFileObject(database, newFileName);

			ds.beginTransaction();

			try {
				// Length, leaf size and position are copied, and the new file entity gets the
				// length and a fresh time. It is persisted in the same transaction as the copied
				// pages.
				newFile.length = this.length;
				newFile.leafSize = this.leafSize;
				newFile.pos = this.pos;
				newFile.filePO.setLength(length);
				newFile.filePO.setLastUpdateTime(System.currentTimeMillis());
				newFile.filePO.makePersistent(ds);

				for (Entity oldPage : ds.prepare(q).asIterable()) {
					// The datastore gives integer properties back as Long. Each copied page also
					// gets its own unique lastUpdateTime.
					int index = ((Long) oldPage.getProperty("index")).intValue();
					GFilePersistenceLeaf newPage = new GFilePersistenceLeaf(ds,
							newFile.filePO, index);

					newPage.entity.setProperty("block",
							oldPage.getProperty("block"));

					newPage.entity.setProperty("lastUpdateTime", new Long(
							Util.getUniqueTime()));

					newPage.makePersistent(ds);
				}

				ds.getCurrentTransaction().commit();

				newFile.refresh(ds);

				return newFile;

			} catch (Exception x) {
				// A rollback happens only while a transaction is still active. The SQLException is
				// then rewrapped as a RuntimeException by the outer catch.
				if (ds.getCurrentTransaction(null) != null)
					ds.getCurrentTransaction().rollback();
				throw new SQLException(x);
			}

		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}

	public GTempFileObject(SQL4G database, String name) throws SQLException {
		super(database, name);

		// Only a newly created file writes its entity here; opening an existing one writes
		// nothing.
		if (getStatus() == GFileObject.Status.CREATED) {
			DatastoreService ds = GAE.getDatastore();
			ds.beginTransaction();

			try {
				applyCreate(ds);
				ds.getCurrentTransaction().commit();

				// Temp names keep their instance id and others are stripped, matching how
				// GFileSystem.exists looks names up. The name is added only if absent, so the list
				// holds no duplicates.
				String fileName = name.endsWith(".temp.db") ? name
						: Util.removeInstanceId(name);

				if (!database.getFileNames().contains(fileName)) {
					database.getFileNames().add(fileName);
				}

			} catch (Exception x) {
				ds.getCurrentTransaction().rollback();
				throw new SQLException(x);
			}
		}
	}

	public void setFileLength(long newLength) {
		DatastoreService ds = GAE.getDatastore();
		ds.beginTransaction();

		try {
			super.setFileLength(newLength);

			applyPageBlock(ds);
			ds.getCurrentTransaction().commit();

		} catch (Exception x) {
			ds.getCurrentTransaction().rollback();
			throw new RuntimeException(x);
		}
	}

	public void write(byte[] b, int off, int len) throws IOException {
		super.write(b, off, len);

		DatastoreService ds = GAE.getDatastore();

		// With one entry or none, nothing is flushed yet. That entry waits in updateCaches for a
		// later write, close or sync.
		if (updateCaches.size() > 1) {
			ds.beginTransaction();

			try {
				applyPageBlock(ds);
				ds.getCurrentTransaction().commit();

			} catch (Exception x) {
				ds.getCurrentTransaction().rollback();
				throw new IOException(x);
			}
		}
	}

	void delete() {
		DatastoreService ds = GAE.getDatastore();
		ds.beginTransaction();

		try {
			// super.delete and applyDelete share one transaction. The name leaves the file list
			// only after the commit succeeds.
			super.delete();

			applyDelete(ds);
			ds.getCurrentTransaction().commit();

			String fileName = getName().endsWith(".temp.db") ? getName()
					: Util.removeInstanceId(getName());

			database.getFileNames().remove(fileName);

		} catch (Exception x) {
			ds.getCurrentTransaction().rollback();
			throw new RuntimeException(x);
		}

	}

	public void close() {
		// super.close runs first, and the pending pages are written afterwards.
		super.close();

		DatastoreService ds = GAE.getDatastore();
		ds.beginTransaction();

		try {
			applyPageBlock(ds);
			ds.getCurrentTransaction().commit();

		} catch (Exception x) {
			ds.getCurrentTransaction().rollback();
			throw new RuntimeException(x);
		}
	}

	public void sync() {
		DatastoreService ds = GAE.getDatastore();
		ds.beginTransaction();

		try {
			applyPageBlock(ds);
			ds.getCurrentTransaction().commit();

		} catch (Exception x) {
			ds.getCurrentTransaction().rollback();
			throw new RuntimeException(x);
		}
	}
}

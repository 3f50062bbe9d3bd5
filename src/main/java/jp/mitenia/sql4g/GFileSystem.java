/*
 * Implements H2's FileSystem over in-memory GFileObject instances keyed by file name, with one
 * GFileSystem per database name held in a static registry. getFile is the one place that creates
 * file objects. It chooses GTempFileObject for names ending in .temp.db, .lob.db or .lock.db and
 * GFileObject otherwise. Length, streams, open and last-modified all go through getFile, so
 * touching a name creates its object. Existence checks and directory listings read the database's
 * file name list instead of the map. Most access to the map synchronizes on the map itself.
 */
package jp.mitenia.sql4g;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.h2.engine.Database;
import org.h2.message.DbException;
import org.h2.store.fs.FileObject;
import org.h2.store.fs.FileObjectInputStream;
import org.h2.store.fs.FileObjectOutputStream;
import org.h2.store.fs.FileSystem;
import org.h2.util.IOUtils;

/**
 * A file system whose database files are kept in the datastore.
 *
 */
public class GFileSystem extends FileSystem {

	/**
	 * Shared across the JVM, so each database name resolves to a single GFileSystem.
	 */
	private static final HashMap<String, GFileSystem> SERVICES
		= new HashMap<String, GFileSystem>();

	// Key: Database File Name
	// Value: file object
	private final HashMap<String, GFileObject> files =
		new HashMap<String, GFileObject>();

	private final Logger logger = Logger.getLogger(getClass().getName());

	private SQL4G database;

	public GFileSystem(Database database) {
		this.database = (SQL4G) database;
	}

	void setDatabase(SQL4G database) {
		this.database = database;
	}

	public static GFileSystem getInstance(Database database, String name) {

		String databaseName = null;
		// With no Database object, the database name is parsed from the file name. The instance
		// created then holds a null database until setDatabase is called.
		if (database == null) {
			databaseName = Util.extractDatabaseName(name, false);
		} else {
			databaseName = database.getName();
		}

		// The first registered instance wins: a later call with another Database object gets the
		// earlier instance back unchanged.
		if (SERVICES.containsKey(databaseName)) {
			return SERVICES.get(databaseName);
		}

		GFileSystem f = new GFileSystem(database);
		SERVICES.put(databaseName, f);

		return f;
	}

	protected boolean accepts(String fileName) {
		// Claims only names with the driver prefix whose database maps to this very instance, so
		// each registered file system handles only its own database's files.
		return fileName.startsWith(Driver.START_SQL4G_NAME) && SERVICES.get(Util.extractDatabaseName(fileName, false)) == this;
	}

	public long length(String f) {
		return getFile(f).length();
	}

	public void rename(String oldName, String newName) {
		// The content is cloned into a new object under newName, delete runs on the old object,
		// and the new object is then registered under newName.
		GFileObject oldFile = getFile(oldName);
		GFileObject newFile = oldFile.clone(database, newName);

		delete(oldName);

		files.put(newName, newFile);
	}

	public boolean createNewFile(String fileName) {

		synchronized (files) {
			// The check and the creation happen under one lock. Java monitors are reentrant, so
			// the nested synchronized blocks in exists and getFile do not deadlock.
			if (exists(fileName)) {
				return false;
			}

			getFile(fileName);
		}

		return true;
	}

	public boolean exists(String fileName) {
		fileName = normalize(fileName);

		synchronized (files) {
			try {
				List<String> fileNames = database.getFileNames();

				// The database's list holds temp names with their instance id and all other names
				// without it, so only non-temp names are stripped before the lookup.
				if (fileName.endsWith(".temp.db"))
					return fileNames.contains(fileName);
				else
					return fileNames.contains(Util.removeInstanceId(fileName));

			} catch (Exception x) {
				// Any failure while reading the list is reported as "does not exist".
				return false;
			}
		}
	}

	public void delete(String fileName) {
		fileName = normalize(fileName);

		// A name with no file object in this instance is ignored, and nothing is deleted.
		if (files.get(fileName) == null) {
			return;
		}

		synchronized (files) {
			files.get(fileName).delete();
		}
	}

	public boolean tryDelete(String fileName) {
		try {
			delete(fileName);
		} catch (Exception x) {
			return false;
		}

		return true;
	}

	public void deleteRecursive(String fileName, boolean tryOnly) {

		synchronized (files) {
			// iterate over a copy because entries are removed inside the loop
			for (GFileObject f : new ArrayList<GFileObject>(files.values())) {
				// A plain string prefix match, since there are no directories here.
				if (f.getName().startsWith(fileName)) {

					if (tryOnly) {
						tryDelete(f.getName());
					} else {
						delete(f.getName());
					}

					// a database file stays until reconnectModified writes its deletion
					if (f instanceof GTempFileObject)
						files.remove(f.getName());
				}
			}
		}
	}

	public String createTempFile(String prefix, String suffix,
			boolean deleteOnExit, boolean inTempDir) {

		prefix = prefix + ".";

		int j = 0;

		synchronized (files) {
			while (true) {
				// Names are prefix, ".", the next temp name part, then suffix. The loop tries
				// again until an unused name comes up, then creates its object at once, so the
				// name is reserved before it is returned.
				String name = prefix + getNextTempFileNamePart(true) + suffix;

				if (!exists(name)) {
					getFile(name);
					return name;
				}
				j++;
			}
		}
	}

	public boolean isReadOnly(String fileName) {
		return false;
	}

	public boolean setReadOnly(String fileName) {
		return false;
	}

	/**
	 * Identity, so names are stored and compared exactly as given.
	 */
	public String normalize(String fileName) {
		return fileName;
	}

	/**
	 * There are no directories, so a path is its own parent.
	 */
	public String getParent(String path) {
		return path;
	}

	public boolean isDirectory(String fileName) {
		return false;
	}

	public boolean isAbsolute(String fileName) {
		return true;
	}

	public String getAbsolutePath(String fileName) {
		return normalize(fileName);
	}

	public long getLastModified(String fileName) {
		return getFile(fileName).getLastModified();
	}

	public boolean canWrite(String fileName) {
		return true;
	}

	public void copy(String original, String copy) {
		try {
			OutputStream out = openFileOutputStream(copy, false);
			InputStream in = openFileInputStream(original);
			IOUtils.copyAndClose(in, out);

		} catch (IOException e) {
			throw DbException.convertIOException(e, "original: " + original
					+ " copy: " + copy);
		}
	}

	public void createDirs(String fileName) {
		// nothing to do
	}

	public String[] listFiles(String dir) {
		// An id of 0 leaves every stored name as it is.
		int id = Util.extractInstanceId(dir);

		// use database's cache
		List<String> files = database.getFileNames();

		String databaseName = Util.extractDatabaseName(dir, false);
		String[] array = new String[files.size()];

		int i = 0;
		for (String fileName : files) {
			// Temp names already carry their instance id and pass through. Other names get "#id"
			// inserted after the database name, e.g. database "db", id 3 and stored "db.data.db"
			// give "db#3.data.db".
			if (id == 0 || fileName.endsWith(".temp.db")) {
				array[i++] = fileName;

			} else {
				StringBuilder sb = new StringBuilder();
				sb.append(fileName.substring(0, databaseName.length()));
				sb.append("#");
				sb.append(id);
				sb.append(fileName.substring(databaseName.length()));

				array[i++] = sb.toString();
			}
		}

		return array;
	}

	public String getFileName(String name) {
		return name;
	}

	public boolean fileStartsWith(String fileName, String prefix) {
		fileName = normalize(fileName);
		prefix = normalize(prefix);
		return fileName.startsWith(prefix);
	}

	public OutputStream openFileOutputStream(String fileName, boolean append) {
		try {
			GFileObject obj = getFile(fileName);
			// Every open of a name shares one cached GFileObject, so rewinding it here also moves
			// the position for any earlier user of that object.
			obj.seek(0);

			return new FileObjectOutputStream(obj, append);

		} catch (IOException e) {
			throw DbException.convertIOException(e, fileName);
		}
	}

	public InputStream openFileInputStream(String fileName) {
		GFileObject obj = getFile(fileName);
		obj.seek(0);

		return new FileObjectInputStream(obj);
	}

	public FileObject openFileObject(String fileName, String mode) {
		// The mode is ignored, and a missing file is always created.
		GFileObject obj = getFile(fileName, true);
		obj.seek(0);

		return obj;
	}

	private GFileObject getFile(String fileName) {
		return getFile(fileName, true);
	}

	public GFileObject getFile(String fileName, boolean create) {
		fileName = normalize(fileName);
		synchronized (files) {
			GFileObject f = files.get(fileName);

			// Returns null only when the name is unknown and create is false.
			if (f == null && create) {
				try {
					if (fileName.endsWith(".temp.db")
							|| fileName.endsWith(".lob.db")
							|| fileName.endsWith(".lock.db")) {
						f = new GTempFileObject(database, fileName);

						System.out
							.println("@@@ create GTempFileObject : "
									+ fileName);
					} else {
						f = new GFileObject(database, fileName);
					}

				} catch (Exception x) {
					// Constructor failures, including SQLException, are rethrown as
					// RuntimeException.
					throw new RuntimeException(x);
				}

				files.put(fileName, f);
			}

			return f;
		}
	}

	public void clearUpdateCaches(String databaseName) {
		// Iterates a snapshot of the keys. The prefix databaseName + "." matches only names
		// without an instance id, unlike removeFiles and getFiles, which also match "#".
		for (Object name : files.keySet().toArray()) {
			if (((String) name).startsWith(databaseName + ".")) {
				files.get(name).clearUpdateCache();
			}
		}
	}

	public void removeFiles(String databaseName) {
		for (Object name : files.keySet().toArray()) {
			// Removes names both without an instance id (".") and with one ("#").
			if (((String) name).startsWith(databaseName + ".")
					|| ((String) name).startsWith(databaseName + "#"))
				files.remove(name);
		}
	}

	public void removeFile(String fileName) {
		files.remove(fileName);
	}

	public ArrayList<GFileObject> getFiles(String databaseName) {
		ArrayList<GFileObject> result = new ArrayList<GFileObject>();
		for (String f : files.keySet()) {
			if (f.startsWith(databaseName + ".")
					|| f.startsWith(databaseName + "#")) {
				result.add(files.get(f));
			}
		}
		return result;
	}

	public void printFileName(String databaseName) {
		System.out.println("@@@@@@@@@@ begin printFileName @@@@@@@@@@");
		for (String f : files.keySet()) {
			// Lists only names without an instance id.
			if (f.startsWith(databaseName + ".")) {
				System.out.println("@@@ " + f);
			}
		}
		System.out.println("@@@@@@@@@@ end   printFileName @@@@@@@@@@");
	}

}

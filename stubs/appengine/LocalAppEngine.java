/*
 * Stand-in for the Google App Engine host (not available here): it starts App Engine's
 * local datastore (appengine-api-stubs / appengine-testing), kept in a file so that data
 * outlives a restart, and gives a thread App Engine's API environment.
 */
package appengine;

import java.io.File;

import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.apphosting.api.ApiProxy;

public class LocalAppEngine {

	/** setting (system property) naming the datastore file */
	public static final String DATASTORE_FILE = "sql4g.datastore";

	private static LocalServiceTestHelper helper;
	private static ApiProxy.Environment environment;

	/**
	 * Start the local datastore on the file that the setting names (default sql4g_datastore.bin)
	 * and enter its environment on this thread.
	 */
	public static synchronized void start() {
		if (helper == null) {
			helper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig()
					.setNoStorage(false)
					.setBackingStoreLocation(new File(System.getProperty(DATASTORE_FILE, "sql4g_datastore.bin")).getAbsolutePath())
					.setDefaultHighRepJobPolicyUnappliedJobPercentage(0));
			helper.setUp();
			environment = ApiProxy.getCurrentEnvironment();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					LocalAppEngine.stop();
				}
			});
		}
		enter();
	}

	/** Give this thread App Engine's API environment. */
	public static void enter() {
		ApiProxy.setEnvironmentForCurrentThread(environment);
	}

	/** Stop the local datastore, writing it to its file. */
	public static synchronized void stop() {
		if (helper != null) {
			enter();
			helper.tearDown();
			helper = null;
		}
	}
}

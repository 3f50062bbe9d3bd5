/*
 * Lazily builds one static Datastore service configured with the AUTO implicit transaction policy,
 * and returns that same instance on later calls.
 */
package jp.mitenia.sql4g;

import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceConfig;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.ImplicitTransactionManagementPolicy;

import java.io.Serializable;

public class GAE implements Serializable {

	private static DatastoreService datastore = null; 

	static public DatastoreService getDatastore() {
		if (datastore == null) {
			DatastoreServiceConfig config = DatastoreServiceConfig.Builder.withImplicitTransactionManagementPolicy(ImplicitTransactionManagementPolicy.AUTO);
			datastore = DatastoreServiceFactory.getDatastoreService(config);
		}
		return datastore;
	}
}

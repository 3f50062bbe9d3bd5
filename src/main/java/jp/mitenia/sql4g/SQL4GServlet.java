/*
 * Servlet front controller for an SQL4G console built on ActionController. init loads the Driver
 * class, builds the instance-id suffix for JDBC URLs, optionally configures Velocity with
 * classpath templates, sets MainPage as default page and fills a static DatabaseMap from the
 * datastore. service sets UTF-8 encodings, then either handles a checkPoint=true request by only
 * logging or publishes the shared maps and template root as request attributes before passing
 * control to ActionController. getConnection opens a JDBC connection from a ConnectInfo request
 * attribute, retrying on SQLException, and each new session receives a SessionUserInfo.
 */
package jp.mitenia.sql4g;

import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.Query;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.sql.exception.LSSQLException;
import jp.mitenia.sql4g.console.MainPage;
import jp.mitenia.web.ActionController;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class SQL4GServlet extends ActionController {
	
	/**
	 * Per-session user details, stored in the session under this class's name by
	 * onStartNewSession; the encrypted id and password start as "0".
	 */
	public static class SessionUserInfo implements Serializable {
		private String groupId, groupName, userId, userName; 
		private String encryptUserId = "0", encryptPassword="0";
		public String getGroupId() {
			return groupId;
		}
		public void setGroupId(String groupId) {
			this.groupId = groupId;
		}
		public String getGroupName() {
			return groupName;
		}
		public void setGroupName(String groupName) {
			this.groupName = groupName;
		}
		public String getUserId() {
			return userId;
		}
		public void setUserId(String userId) {
			this.userId = userId;
		}
		public String getUserName() {
			return userName;
		}
		public void setUserName(String userName) {
			this.userName = userName;
		}
		public String getEncryptUserId() {
			return encryptUserId;
		}
		public void setEncryptUserId(String encryptUserId) {
			this.encryptUserId = encryptUserId;
		}
		public String getEncryptPassword() {
			return encryptPassword;
		}
		public void setEncryptPassword(String encryptPassword) {
			this.encryptPassword = encryptPassword;
		}
		
		
		
	}
	private static final HashMap<String, SQL4G> databases = null;
	private static Logger logger = Logger.getLogger(SQL4GServlet.class.getName());
	/**
	 * Request attribute name for the Connect info.
	 */
	public static final String RA_CONNECT_INFO = SQL4GServlet.class.getName()+".connectInfo";

	/**
	 * Request attribute name for the SQL4G database map. The type is DatabaseMap (HashMap<String, SQL4G.PersistenceObject>). The key is the DB name, the value is the persistence object of the database.<BR>
	 * ex. <code>&lt;c:forEach var="element" items="${<b>SQL4GServlet.RA_DATABASE_MAP</b>}"></code><BR>
	 */
	public static final String RA_DATABASE_MAP = SQL4GServlet.class.getName()+".databaseMap";
	/**
	 * Request attribute name for the SQL4G database name.
	 */
	public static final String RA_DATABASE_NAME = SQL4GServlet.class.getName()+".databaseName";
	/**
	 * Request attribute name for the map of GAdministrator instance for each database. The type is HashMap<String, GAdministrator>.<br> 
	 * Key is database name.
	 */
	public static final String RA_DATABASEADMIN_MAP = SQL4GServlet.class.getName()+".databaseAdminMap";
	/**
	 * The value published under this name is templateRoot, which is "webres/template" only when
	 * init configured Velocity itself, otherwise null.
	 */
	public static final String RA_TEMPALTE_ROOT = SQL4GServlet.class.getName()+".templateRoot";
	private String characterEncoding = "UTF-8";
	
	protected String templateRoot = null;
	/**
	 * Appended to every JDBC URL; stays "" unless the sql4g.instanceId init parameter is set.
	 */
	private String sql4gInstanceId = "";
	/**
	 * Map of the SQL4G database persistence objects, keyed by database name.
	 */
	public static class DatabaseMap extends HashMap<String, SQL4G.PersistenceObject> {
		/**
		 * Created lazily on the first findAll and reused afterwards.
		 */
		private DatastoreService datastore = null;
		/**
		 * Loads at most 1000 entities of kind SQL4G.KEY_KIND and strips the
		 * Driver.START_SQL4G_NAME prefix from each key name to get the database name; with a
		 * 6-character prefix a 10-character key name yields its last 4 characters. Entries go into
		 * the static databaseMap field, replacing same-named entries and keeping ones no longer in
		 * the datastore.
		 */
		public void findAll() {
			if (datastore == null) {
				datastore = DatastoreServiceFactory.getDatastoreService();
			}
			Query query = new Query(SQL4G.KEY_KIND);
			List<Entity> entityList = datastore.prepare(query).asList(FetchOptions.Builder.withLimit(1000).offset(0));
			int prefixLength = Driver.START_SQL4G_NAME.length();
			for(Entity db : entityList) {
				String databaseName = db.getKey().getName().substring(prefixLength);
				databaseMap.put(databaseName, new SQL4G.PersistenceObject(db));
			}
		}
	}
	/**
	 * One instance shared by every servlet instance and request, and published on each request
	 * under RA_DATABASE_MAP.
	 */
	private static final DatabaseMap databaseMap = new DatabaseMap();
	private static final HashMap<String, GAdministrator> databaseAdminMap = new HashMap<String, GAdministrator>();
	
	/**
	 * Signals that a database needs recovery; the message names the database and the
	 * GAdministrator travels with the exception.
	 */
	public static class RecoveryRequiredNotification extends LSSQLException {
		GAdministrator admin;
		/* call super class's constructor */
		public RecoveryRequiredNotification(GAdministrator admin) {
			super(new SQLException("This database requires recovery.:"+admin.getDatabaseName()));
			this.admin = admin;
		}
		/**
		 * Get the administrator object for the target database.
		 * @return GAdministrator
		 */
		public GAdministrator getAdminObject() {
			return admin;
		}
	}
	public static class ConnectInfo implements java.io.Serializable {
		public String databaseName, userId, password;
	}
	/**
	 * Needs a ConnectInfo set as request attribute beforehand; a missing one ends in
	 * NullPointerException. The normalised database name is written back into that ConnectInfo.
	 */
	public Connection getConnection(HttpServletRequest request) throws LSSQLException {
		ConnectInfo ci = (ConnectInfo)request.getAttribute(RA_CONNECT_INFO);
		// One attempt plus up to 3 retries: four failures mean 1500 ms of waiting and then the
		// last SQLException wrapped in LSSQLException; an interrupted sleep is wrapped at once.
		int retry = 0;
		int interval = 500;
		// retry up to 3 times, waiting 500 ms before each retry
		while (true) {
			try {
				// The name is normalised with Util.removeInstanceId on each attempt before this
				// servlet's suffix is added, so with instance id "a" the URL is that name followed
				// by "#a".
				ci.databaseName = Util.removeInstanceId(ci.databaseName);
				String url = ci.databaseName + sql4gInstanceId;
				return DriverManager.getConnection(url, ci.userId, ci.password);
			} catch(SQLException x) {
				if (retry < 3) {
					try {
						Thread.sleep(interval);
						retry++;
						continue;
					} catch(Exception e) {
						throw new LSSQLException(e);
					}
				}
				throw new LSSQLException(x);
			}
		}
	}
	
	/**
	 * Initialize the servlet instance.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			Class.forName("jp.mitenia.sql4g.Driver");
			
		    if (config.getInitParameter("sql4g.instanceId") != null) {
		    	// For init parameter value "x" the suffix becomes "#x".
		    	sql4gInstanceId = "#" + config.getInitParameter("sql4g.instanceId");
		    }
			// Velocity is configured here only when VelocityFileLoaderPath is not given: classpath
			// templates, uncached, UTF-8 in and out, loop counter starting at 1.
			if (config.getInitParameter("VelocityFileLoaderPath")==null) {
				Properties p = new Properties();
				p.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
				p.setProperty("runtime.log.error.stacktrace", "true");
				p.setProperty("runtime.log.warn.stacktrace", "true");
				p.setProperty("runtime.log.info.stacktrace", "true");
				p.setProperty("runtime.log.invalid.reference", "true");
				p.setProperty("runtime.log.logsystem.log4j.category", "Velocity");
				p.setProperty("input.encoding", "utf-8");
				p.setProperty("output.encoding", "utf-8");
				p.setProperty("directive.foreach.counter.name", "velocityCount");
				p.setProperty("directive.foreach.counter.initial.value", "1");
				p.setProperty("directive.include.output.errormsg.start", "<!-- include error :");
				p.setProperty("directive.include.output.errormsg.end", " see error log -->");
				p.setProperty("directive.parse.max.depth", "10");
				p.setProperty("resource.loader", "class");
				p.setProperty("class.resource.loader.description", "Velocity Classpath Resource Loader");
				p.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
				p.setProperty("class.resource.loader.cache", "false");
				p.setProperty("runtime.interpolate.string.literals", "true");
				p.setProperty("resource.manager.class", "org.apache.velocity.runtime.resource.ResourceManagerImpl");
				p.setProperty("resource.manager.cache.class", "org.apache.velocity.runtime.resource.ResourceCacheImpl");
				p.setProperty("runtime.introspector.uberspect", "org.apache.velocity.util.introspection.UberspectImpl");
				p.setProperty("default.contentType", "text/html;charset=UTF-8");
				// templateRoot is set only on this branch.
				templateRoot = "webres/template";
				try {
					getVelocityEngine(p);
				} catch(Exception x) {
					throw new ServletException(x);
				}
				
			}
			DefaultPageClassName = MainPage.class.getName();
			// Every init fills the shared map again from the datastore.
			databaseMap.findAll();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new ServletException(e);
		}
	}
	/**
	 * Each line carries a timestamp and the instance hash code in brackets, so entries from
	 * several servlet instances can be told apart.
	 */
	private void _log(String text) {
		logger.info(Util.now() + "[" + this.hashCode() + "]" + text);
	}
	/* (非 Javadoc)
	 * @see jp.mitenia.web.ActionController#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Encoding is set before any parameter is read so checkPoint and later parameters decode
		// as UTF-8.
		request.setCharacterEncoding(characterEncoding);
		response.setCharacterEncoding(characterEncoding);
		String checkPoint = request.getParameter("checkPoint");
		// A checkPoint request never reaches super.service, so no page is rendered; it only writes
		// the start and end log lines.
		if ("true".equals(checkPoint)) {
			_log("### checkPoint cron start.");
			if (databases != null) {
				for(SQL4G database : databases.values()) {
				}
			}
			_log("### checkPoint cron end.");
		} else {
			request.setAttribute(RA_DATABASE_MAP, databaseMap);
			request.setAttribute(RA_DATABASEADMIN_MAP, databaseAdminMap);
			request.setAttribute(RA_TEMPALTE_ROOT, templateRoot);
		    super.service(request, response);
		}
	}
	/* (非 Javadoc)
	 * @see jp.mitenia.web.ActionController#onStartNewSession(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void onStartNewSession(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Each new session starts with a fixed administrator display name and null ids; it is
		// stored before super.onStartNewSession runs so it is already in the session then.
		SessionUserInfo sui = new SessionUserInfo();
		sui.setUserName("SQL4G Database Administrator");
		request.getSession().setAttribute(SessionUserInfo.class.getName(), sui);
		super.onStartNewSession(request, response);
	}
}

/*
 * Serves as the base for the SQL4G admin console pages and also runs uploaded SQL script imports.
 * The constructor picks the HTML templates from the class's simple name and an optional template
 * root. Session scope holds the selected database name and the per-database connection
 * credentials. Connections and GAdministrator objects come from request-scoped maps, with the
 * connect-info request attribute set just before the inherited getConnection() is called. For an
 * import, startJavaApp puts a fresh ImportInfo in the session and writes a JNLP file; each later
 * client callback runs importScript on the last uploaded item, and the isExecComplete and
 * isCommitTimeout response headers tell the client whether to call again.
 */
package jp.mitenia.sql4g.console;

import com.google.appengine.api.datastore.DatastoreTimeoutException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.data.Column;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.file.common.Attributes;
import jp.mitenia.sql.UpdateSQL;
import jp.mitenia.sql4g.GAdministrator;
import jp.mitenia.sql4g.SQL4G;
import jp.mitenia.sql4g.SQL4GServlet;
import jp.mitenia.sql4g.Util;
import jp.mitenia.util.StringUtil;
import jp.mitenia.web.ActionPage;
import jp.mitenia.web.DefaultJNLP;
import jp.mitenia.web.SQLActionPage;

public class BasePage extends SQLActionPage
{
	private static final long serialVersionUID = 5418933007638064651L;
	
	/**
	 * Session key built from the class name for the database-name to ConnectInfo map that the
	 * connection and admin methods fill in.
	 */
	public static final String SA_CONNECTION_INFO_MAP = BasePage.class.getName() + ".connectionInfoMap";
	
	public static final String SA_SELECTED_DATABASE_NAME = BasePage.class.getName() + ".selectedDBName";
	
	public String tplPageHead		= "common/PageHead.html";
	public String tplPageCommonJs 	= "common/PageCommonJs.html";
	public String tplLsjControl		= "common/lsjcontrol.html";
	public String title				= "SQL4G Administrator";
	
	protected static int SHOW_ROWS   = 100;
	/**
	 * Upper bound applied by getDispLength, so no column is shown wider than 30 characters.
	 */
	private static int MAX_DISP_LENGTH = 30;
	
	/**
	 * Only "\n" is needed because every script is passed through StringUtil.deleteCR before it is
	 * split into lines.
	 */
	private static final String LINE_SEPARATOR = "\n";
	
	public Boolean isMAC = false;
	
	/**
	 * コンストラクタ
	 * 
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 */
	public BasePage(HttpServletRequest request, HttpServletResponse response)
	{
		super(request, response);
		String userAgent = request.getHeader("User-Agent");
		// A null User-Agent header counts as not Mac; otherwise either of the two substrings marks
		// the client as Mac.
		this.isMAC = (userAgent != null && (userAgent.indexOf("Mac_") > -1 || userAgent.indexOf("Macintosh") > -1));
		
		String templateRoot = (String)request.getAttribute(SQL4GServlet.RA_TEMPALTE_ROOT);
		// Each subclass gets its own template by simple class name; for example, a subclass named
		// QueryPage renders "sql4gadmin/QueryPage.html".
		this.setTemplateName("sql4gadmin/" + this.getClass().getSimpleName() + ".html");
		// A null root and an empty root are treated the same: the three shared fragments and the
		// page template keep their relative paths.
		if (templateRoot != null && !templateRoot.equals("")) {
			tplPageHead	  = templateRoot + "/" + tplPageHead;
			tplPageCommonJs = templateRoot + "/" + tplPageCommonJs;
			tplLsjControl   = templateRoot + "/" + tplLsjControl;
			this.setTemplateName(templateRoot + "/sql4gadmin/" + this.getClass().getSimpleName() + ".html");
		}
	}
	
	/**
	 * 選択されたデータベース名を返す。<br>
	 * 
	 * @return String 選択されたデータベース名
	 */
	public String getSelectedDatabaseName()
	{
		return (String)this.getSessionAttribute(SA_SELECTED_DATABASE_NAME);
	}
	
	/**
	 * セッション上に保存されたコネクション情報を返す。<br>
	 * 
	 * @return MAP_Databasename-ConnectInfo
	 */
	public HashMap<String, SQL4GServlet.ConnectInfo> getConnectionInfoMap()
	{
		// Created lazily and stored in the session, so callers never get null, and later puts go
		// into the same map instance that was stored.
		HashMap<String, SQL4GServlet.ConnectInfo> cim = (HashMap<String, SQL4GServlet.ConnectInfo>)this.getSessionAttribute(SA_CONNECTION_INFO_MAP);
		if (cim == null) {
			cim = new HashMap<String, SQL4GServlet.ConnectInfo>();
			this.setSessionAttribute(SA_CONNECTION_INFO_MAP, cim);
		}
		return cim;
	}
	
	/**
	 * リクエストスコープに保存されたデータベース情報を返す。<br>
	 * 
	 * @return MAP_Databasename-PersistenceObject
	 */
	public SQL4GServlet.DatabaseMap getDatabaseMap()
	{
		return (SQL4GServlet.DatabaseMap)this.getRequest().getAttribute(SQL4GServlet.RA_DATABASE_MAP);
	}
	
	/**
	 * 指定したデータベースのデータベース情報を返す。<br>
	 * 
	 * @param databaseName データベース名
	 * @return PersistenceObject データベースオブジェクト
	 * @throws Exception
	 */
	public SQL4G.PersistenceObject getDatabaseInfo(String databaseName) throws Exception
	{
		// A missing key throws, but a key mapped to null returns null, which is why the
		// three-argument getConnection checks for null again.
		if (!this.getDatabaseMap().containsKey(databaseName)) {
			throw new Exception("Database[" + databaseName + "] does not exist.");
		} else {
			return this.getDatabaseMap().get(databaseName);
		}
	}
	
	/**
	 * セッション上に保存されたコネクション情報を使用して、指定したデータベースに対するコネクションを取得する。<br>
	 * 
	 * @param databaseName データベース名
	 * @return Connection コネクション
	 * @throws Exception
	 */
	public Connection getConnection(String databaseName) throws Exception
	{
		// Reuses the credentials saved by an earlier login for this database; if none were saved,
		// the attribute is set to null.
		this.getRequest().setAttribute(SQL4GServlet.RA_CONNECT_INFO, this.getConnectionInfoMap().get(databaseName));
		return this.getConnection(); 
	}
	
	
	/**
	 * 指定したデータベースに対するコネクションを取得し、コネクション情報をセッション上に保存する。<br>
	 * 
	 * @param databaseName データベース名
	 * @param userId ユーザID
	 * @param password パスワード
	 * @return Connection コネクション
	 * @throws Exception
	 */
	public Connection getConnection(String databaseName, String userId, String password) throws Exception
	{
		SQL4G.PersistenceObject info = this.getDatabaseInfo( databaseName );
		if (info == null) {
			throw new Exception("Database[" + databaseName + "] does not exist.");
		}
		
		SQL4GServlet.ConnectInfo ci = new SQL4GServlet.ConnectInfo();
		ci.databaseName = databaseName;
		ci.userId = userId;
		ci.password = password;
		
		// The credentials go into the request first because the inherited getConnection() is
		// called with no arguments.
		this.getRequest().setAttribute(SQL4GServlet.RA_CONNECT_INFO, ci);
		Connection conn = this.getConnection(); 
		// Saved to the session only after the connection succeeds, so a failed login does not
		// replace working credentials.
		this.getConnectionInfoMap().put(databaseName, ci);
		return conn;
	}
	/**
	 * リクエストスコープに保存された GAdministrator マップを返す。<br>
	 * 
	 * @return MAP_Databasename-GAdministrator
	 */
	public HashMap<String,GAdministrator> getAdminMap()
	{
		return (HashMap<String,GAdministrator>)this.getRequest().getAttribute(SQL4GServlet.RA_DATABASEADMIN_MAP);
	}
	/**
	 * 指定したデータベースに対する GAdministrator を取得する。<br>
	 * 
	 * @param databaseName データベース名
	 * @return GAdministrator
	 * @throws Exception
	 */
	public GAdministrator getDatabaseAdmin(String databaseName) throws Exception
	{
		// Uses get rather than containsKey, so both an absent key and a null value throw.
		SQL4G.PersistenceObject info = this.getDatabaseMap().get( databaseName );
		if (info == null) {
			throw new Exception("Database[" + databaseName + "] does not exist."); 
		}
		
		HashMap<String,GAdministrator> map = this.getAdminMap();
		
		// May return null if the four-argument overload has not yet created an administrator for
		// this database.
		return map.get(databaseName);
	}

	/**
	 * 指定したデータベースに対する GAdministrator を取得する。<br>
	 * 
	 * @param databaseName データベース名
	 * @param userId ユーザID
	 * @param password パスワード
	 * @param autoRecovery (未使用)
	 * @return GAdministrator
	 * @throws Exception
	 */
	public GAdministrator getDatabaseAdmin(String databaseName, String userId, String password, boolean autoRecovery) throws Exception
	{
		SQL4G.PersistenceObject info = this.getDatabaseMap().get( databaseName );
		if (info == null) {
			throw new Exception("Database[" + databaseName + "] does not exist."); 
		}
		
		// The password is checked before the admin map is read or changed, so a bad password
		// leaves the cache untouched.
		info.checkPassword(userId, password);
		
		HashMap<String,GAdministrator> map = this.getAdminMap();
		GAdministrator admin = null;

		// After a successful password check, a cached administrator is returned as is, whatever
		// userId was passed this time.
		if (!map.containsKey(databaseName)) {
			try {
				admin = new GAdministrator(databaseName, userId, password);
				// Put happens only after the constructor returns, so a constructor that throws
				// SQLException leaves no map entry and no saved credentials.
				map.put(databaseName, admin);
				
				SQL4GServlet.ConnectInfo ci = new SQL4GServlet.ConnectInfo();
				ci.databaseName = databaseName;
				ci.userId = userId;
				ci.password = password;
				this.getConnectionInfoMap().put(databaseName, ci);
				
			} catch (SQLException x) {
				throw new Exception("ユーザ名またはパスワードが不正です.");
			}
		} else {
			admin = map.get(databaseName);
		}
		
		return admin;
	}
	
	public HashMap<String,Serializable> getArgs()
	{
		return (HashMap<String,Serializable>)this.request.getAttribute(RA_PARENT_ARGS);
	}
	
	/**
	 * カラムの幅を計算する。<br>
	 * 
	 * @param col Column 
	 * @return int 表示サイズ
	 */
	protected int getDispLength(Column col) throws DataException
	{
		// Picks a width by column type and then caps it at MAX_DISP_LENGTH. For example, a DOUBLE
		// with precision 10 and scale 2 gives 13, and a STRING of length 50 gives 30.
		int len = col.getLength();
		int dispLen = 0;
		switch (col.getType()) {
		case STRING  :
			dispLen = len;
			break;
		case BYTE  :
		case SHORT :
		case LONG  :
		case INT   :
			dispLen = col.getDisplaySize();
			break;
		case FLOAT :
		case DOUBLE:
		case BIGDECIMAL:
			// Numeric width is the precision plus the scale plus one.
			dispLen = col.getPrecision() + col.getScale() + 1;
			break;
		case BOOLEAN :
			// Five characters, the length of "false".
			dispLen = 5;
			break;
		case DATE    :
			dispLen = Column.DEFAULT_FORMAT_PATTERN_DATE.length();
			break;
		case TIME    :
			dispLen = Column.DEFAULT_FORMAT_PATTERN_TIME.length();
			break;
		case TIMESTAMP :
			dispLen = Column.DEFAULT_FORMAT_PATTERN_TIMESTAMP.length();
			break;
			
		default      :
			// Any other type falls back to the length of the column name.
			dispLen = col.getName().length();
			break;
		}
		
		return ( (dispLen > MAX_DISP_LENGTH) ? MAX_DISP_LENGTH : dispLen  ); 
	}
	
	/**
	 * Javaアプリケーションを起動する。<br>
	 * 
	 * インポート情報をセッションに初期化し、service に応じたJNLPファイルを書き込む。
	 * <ul>
	 * <li> service == "upload" ... スクリプトのインポート
	 * </ul>
	 * 
	 * @param args パラメータ {service:"upload"}
	 */
	@ActionPage.DefaultCheckReqest(isEnabled = false)
	public void startJavaApp(HashMap<String,?> args)
	{
		String service = (String)args.get( "service" );
		
		String jnlpFileName = null;
		
		try {
			// A new ImportInfo is stored on every launch, so the counters, charset, start time and
			// carried-over statement all start empty for each import.
			this.setSessionAttribute(ImportInfo.class.getName(), new ImportInfo());
			/* インポート画面表示 */
			jnlpFileName = "sql4g_import";
			this.writeJnlpFile(service, jnlpFileName, "", "", "");
			
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the page is shown again, and any error while showing it is ignored.
			try { this.show(); } catch (Exception x) {}
		}
	}

	/**
	 * スクリプトのインポート処理に応じたJNLPファイルを書き込む。<br>
	 * 
	 * @param service 処理を表す文字列 ("upload" の場合のみ書き込む) 
	 * @param jnlpFileName JNLPファイル名 (拡張子なし) 
	 * @param targetId 未使用
	 * @param contentsFileName 未使用
	 * @param fileStorageId 未使用
	 * @throws Exception 作成に失敗した場合
	 */
	protected void writeJnlpFile(String service, String jnlpFileName,
								  String targetId, String contentsFileName, String fileStorageId) throws Exception
	{
		// Only "upload" writes a JNLP; any other service value returns without writing to the
		// response.
		if ( "upload".equals(service) ) {
			
			DefaultJNLP jnlp = new DefaultJNLP(this);
			
			// SQL4G アプリケーションの設定
			String templateRoot = (String)request.getAttribute(SQL4GServlet.RA_TEMPALTE_ROOT);
			// Same template-root rule as in the constructor: null or empty means the relative
			// path.
			if (templateRoot != null && !templateRoot.equals("")) {
				jnlp.templateName = templateRoot + "/" + "common/sql4g.jnlp"; 
			} else {
				jnlp.templateName = "common/sql4g.jnlp";  
			}
			
			jnlp.mainClass    = "jp.mitenia.sql4g.console.client.ImportFrame";  // インポート画面 クラス名
			jnlp.title        = "SQL4G Database Administrator - Import Script";    // インポート画面 タイトル
			jnlp.jnlpFileName = jnlpFileName + ".jnlp";     // jnlp ファイル名
			jnlp.write();
		}
		return;
	}

	
	/**
	 * <b>コールバック関数</b><br>
	 * アップロードされたスクリプトファイルの インポート を行う。<br>
	 * 
	 * Javaアプリケーションからのコールバックにより処理されるメソッドのため、Javascript上からの直接要求は行えない。<br>
	 * 
	 * @param appParams 追加情報を持つ Attributes (未使用)
	 */
	public void onJavaAppCallBack(Attributes appParams)
	{
		// Clears any buffered output so that only the import result or the error goes to the
		// client.
		response.reset();
        
       try {
    	   
    	   ImportInfo info = (ImportInfo)this.getSessionAttribute( ImportInfo.class.getName() );
    	   
    	   ImportFileItem item = null;
    	   
    	   List<ImportFileItem> items = (List<ImportFileItem>)this.getSessionAttribute( ImportFileFilter.RA_IMPORT_FILEITEM );
    	   // Only the newest uploaded item is used, and its isFinal flag tells importScript
    	   // whether more chunks will follow. With no items, item stays null, which is enough when
    	   // info.scripts still holds statements left from a call that stopped at a limit.
    	   if (items != null && items.size() != 0) {
			   item = items.get( items.size() - 1 );
    		   System.out.println("upload: "+ item.params.splitSequence);
    		   info.isFinal = item.params.isFinal;
    	   }
    	   
		   this.importScript(item, info, response);
		   
    	   // Progress is written back and the upload list removed, so a callback with no new
    	   // upload continues from the saved importIndex.
    	   this.setSessionAttribute(ImportInfo.class.getName(), info);
    	   this.removeSessionAttribute(ImportFileFilter.RA_IMPORT_FILEITEM);
    	   
       } catch (Exception e) {
           
    	   logger.debug( Util.now() + "Exception !!! :" + e.getMessage() );
    	   e.printStackTrace();
    	   
    	   try {
    		   // Signals failure by HTTP 500; if sending the error itself fails, the message is
    		   // written as a body carrying the "error" header instead.
    		   response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    	   } catch (IOException x) {
    		   x.printStackTrace();
    		   try { this.writeExceptionToResponse("File upload failed."); } catch (Exception xx) {}
    	   }
       }
	}

	/**
	 * <b>コールバック関数</b><br>
	 * インポートがキャンセルされた時に呼び出される。<br>
	 * 
	 */
	public void onJavaAppCancel()
	{
		OutputStream out = null;
    	response.reset();
    	response.setContentType("text/html;charset=UTF-8");
    	try {
    		out = response.getOutputStream();
    		// The client expects the literal body "cancelOK" as the acknowledgement.
    		out.write("cancelOK".getBytes("UTF-8"));
    		out.flush();
    	} catch (Exception x) {
    		try { if (out != null) out.close();} catch (Exception e) {}
		}
	}
	
	
	/**
	 * 例外メッセージをレスポンスに書き込む。<br>
	 * 
	 * @param message 出力するメッセージ
	 */
	protected void writeExceptionToResponse(String message)
	{
    	OutputStream out = null;
    	response.reset();
    	response.setContentType("text/html;charset=UTF-8");
    	// The "error" header lets the client tell this body apart from a normal result.
    	response.setHeader("error", "error");
    	try {
    		out = response.getOutputStream();
    		out.write(message.getBytes("UTF-8"));
    		out.flush();
    	} catch (Exception x) {
    		try { if (out != null) out.close();} catch (Exception e) {}
		}
    	
	}
	
	/**
	 * スクリプト文字列から "--" で始まるコメント行を除き、";" 単位の文に分割する。<br>
	 * 
	 * @param text スクリプト全体を構成する文字列
	 * @return 分割された文のリスト
	 * @throws Exception
	 */
	private ArrayList<String> prepareImportScripts(String text) throws Exception
	{
		ArrayList<String> scripts = new ArrayList<String>();
		StringBuffer buff = new StringBuffer();
		String sqlText = StringUtil.deleteCR(text).trim();
		
		// コメント行を除外する
		StringTokenizer stLine = new StringTokenizer(StringUtil.deleteCR(sqlText), LINE_SEPARATOR, true);
		while (stLine.hasMoreTokens()) {
			String line = stLine.nextToken();
			if (line != null && line.trim().startsWith("--")) {
				continue;
			}
			buff.append(line);
		}
		
		// ";" で分割する (単一引用符が閉じていない間は次のトークンと連結する)
		StringTokenizer st = new StringTokenizer(buff.toString(), ";", false);
		while (st.hasMoreTokens()) {
			String sql = st.nextToken();
			// An odd quote count means a ";" fell inside a string literal, so tokens are joined
			// again. For example, "VALUES('a" and "b')" rejoin to "VALUES('a;b')".
			while (StringUtil.countCharacter('\'', sql) % 2 != 0 && st.hasMoreTokens()) {
				sql = sql + ";" + st.nextToken();
			}
			sql = sql.trim();
			// A ";" is put back only when another token follows, or at the very end if the text
			// ended with ";" and the quotes are balanced. A final piece left without ";" is how
			// importScript detects a statement cut off at a chunk boundary.
			if (st.hasMoreTokens() || (buff.toString().trim().endsWith(";") && StringUtil.countCharacter('\'', sql) % 2 == 0)) {
				sql = sql + ";";
			}
			// A result of just ";" comes from blank text between two semicolons and is dropped.
			if (sql != null && sql.length() != 1) {
				scripts.add(sql);
			}
		}
		return scripts;
	}
	
	/**
	 * アップロードされたスクリプトを実行し、結果メッセージをレスポンスに書き込む。<br>
	 * 
	 * 時間・件数・サイズの制限を超えた場合は途中で中断し、続きは次回の呼び出しで実行する。
	 * 
	 * @param item アップロードされたファイル
	 * @param info インポートの進捗情報
	 * @param response HttpServletResponse
	 * @throws Exception
	 */
	public void importScript(ImportFileItem item, ImportInfo info, HttpServletResponse response) throws Exception
	{
		logger.debug("");
		logger.debug(Util.now() + "importScript [START]");
		
		String outputMessage = "";
		boolean isLimitExceeded = false;
		boolean isFileEnd = false;
		// Each call stops after about one second, after more than 131072 bytes of executed SQL, or
		// after more than 10 statements (so at most 11). The client calls again to continue.
		long timeLimit = System.currentTimeMillis() + 1000L;
		int sizeLimit = 131072;
		int putSize = 0;
		int count = 0;
		int countLimit = 10;
		
		Connection conn = null;
		try {
			logger.debug(Util.now() + "connect [START]");
			// Connects to the database chosen in the session, using the credentials saved by an
			// earlier login.
			conn = this.getConnection(this.getSelectedDatabaseName());
			logger.debug(Util.now() + "connect [END]");
			
			UpdateSQL updateSQL = new UpdateSQL();
			updateSQL.setConnection(conn);
			
			// A null scripts list means the previous chunk is finished and the current upload must
			// be parsed; otherwise execution resumes at importIndex.
			if (info.scripts == null) {
				// The charset is detected only on the first chunk of an import and then reused.
				// Anything not starting with "UTF" is read as MS932.
				if (info.charset.equals("")) {
					info.charset = StringUtil.getCharset(item.get());
					if (!info.charset.startsWith("UTF")) {
						info.charset = "MS932";
					}
					logger.debug(Util.now() + " --> charset : " + info.charset);
				}
				if (info.start == 0) {
					info.start = System.currentTimeMillis();
				}
				byte[] contents = item.get();
				String contentsStr = new String(StringUtil.trimBOM(contents), info.charset);
				
				logger.debug(Util.now() + " --> prepareImportScripts [START]");
				// 前回末尾の未完了の文を先頭に連結する
				info.scripts = this.prepareImportScripts(info.reservedStatement + contentsStr);
				info.reservedStatement = "";
				info.execCount = 0;
				info.importIndex = 0;
				info.fileReadCount++;
				outputMessage = outputMessage + "\n";
				logger.debug(Util.now() + " --> prepareImportScripts [END] : size[ " + info.scripts.size() + " ]");
			}
			
			logger.debug(Util.now() + " --> executeUpdate [START] : idx [" + info.importIndex + "]");
			
			// コミットがタイムアウトした場合に戻すための値
			int orgImportIndex = info.importIndex;
			int orgExecCount = info.execCount;
			int orgOkCount = info.okCount;
			int orgNgCount = info.ngCount;
			String orgReservedStatement = info.reservedStatement;
			
			while (info.importIndex < info.scripts.size()) {
				String sql = info.scripts.get(info.importIndex++);
				try {
					if (info.importIndex == info.scripts.size()) {
						isFileEnd = true;
					}
					count++;
					// In a chunk that is not final, a last statement without ";" is saved rather
					// than executed; it is not counted in execCount.
					if (!info.isFinal && isFileEnd && !sql.endsWith(";")) {
						// 分割ファイルの末尾で文が完結していないため、次回に持ち越す
						info.reservedStatement = sql;
						logger.debug(Util.now() + " --> executeUpdate [START]");
					} else {
						if (putSize > sizeLimit) {
							// Stepping the index back means this statement is the first one run on
							// the next call.
							info.importIndex--;
							logger.debug(Util.now() + " --> [Put Size Limit Exceeded]");
							isLimitExceeded = true;
							break;
						}
						info.execCount++;
						updateSQL.setSQL(sql);
						updateSQL.executeUpdate(true, true);
						info.okCount++;
						// The size limit counts the bytes of executed statements only, encoded
						// with the platform default charset.
						putSize += sql.getBytes().length;
					}
				} catch (Exception x) {
					// The index shown is 1-based because importIndex has already been advanced.
					// The failure is counted and the loop goes on to the next statement.
					outputMessage = outputMessage + "ERROR[" + info.importIndex + "] : " + x.getMessage() + "\n";
					info.ngCount++;
				}
				
				// The limits are checked only before the last statement of the chunk has been
				// taken.
				if (!isFileEnd && System.currentTimeMillis() > timeLimit) {
					logger.debug(Util.now() + " --> [Time Limit Exceeded]");
					isLimitExceeded = true;
					break;
				}
				if (!isFileEnd && count > countLimit) {
					logger.debug(Util.now() + " --> [Count Limit Exceeded]");
					isLimitExceeded = true;
					break;
				}
			}
			
			logger.debug(Util.now() + " --> executeUpdate [END]");
			// Produces a line such as "[2] 11 / 40 statements Executed."; " [ pass : 1 ]" is added
			// while a statement is being carried over.
			outputMessage = outputMessage + "[" + info.fileReadCount + "] " + info.execCount + " / " + info.scripts.size()
					+ (info.reservedStatement.equals("") ? "" : " [ pass : 1 ]") + " statements Executed.\n";
			logger.debug(Util.now() + " --> response : " + outputMessage);
			
			try {
				// One commit is made per call, after the batch has run.
				conn.commit();
				if (isLimitExceeded) {
					response.setHeader("isExecComplete", "false");
				} else {
					// isExecComplete becomes "true" only when the whole chunk was consumed;
					// clearing scripts makes the next call parse the next upload.
					if (isFileEnd) {
						response.setHeader("isExecComplete", "true");
						info.scripts = null;
					} else {
						response.setHeader("isExecComplete", "false");
					}
					if (info.isFinal) {
						long end = System.currentTimeMillis();
						outputMessage = outputMessage + "\n";
						outputMessage = outputMessage + "Import Finish ! (" + (end - info.start) + " msec)\n";
						outputMessage = outputMessage + "--------------------------\n";
						outputMessage = outputMessage + "Result :\n";
						outputMessage = outputMessage + "   [ OK ] -> " + info.okCount + "\n";
						outputMessage = outputMessage + "   [ NG ] -> " + info.ngCount + "\n";
						outputMessage = outputMessage + "--------------------------\n";
						info.scripts = null;
					}
				}
			} catch (SQLException se) {
				// On a datastore commit timeout, the index and counters go back to the snapshot
				// and scripts is kept, so the client can retry the same batch.
				if (se.getCause() instanceof DatastoreTimeoutException) {
					logger.debug(Util.now() + " --> DatastoreTimeoutException !!!");
					se.printStackTrace();
					outputMessage = outputMessage + " --> DatastoreTimeoutException !!!\n";
					info.importIndex = orgImportIndex;
					info.execCount = orgExecCount;
					info.okCount = orgOkCount;
					info.ngCount = orgNgCount;
					info.reservedStatement = orgReservedStatement;
					response.setHeader("isCommitTimeout", "true");
					response.setHeader("isExecComplete", "false");
				} else {
					se.printStackTrace();
					outputMessage = outputMessage + "\n!!! Fatal Error Occurred and Operation aborted. [ commit1 ] !!!";
					// Any other commit failure drops the parsed statements, so the remaining
					// statements of this chunk are not run.
					info.scripts = null;
				}
			} catch (Exception x) {
				x.printStackTrace();
				outputMessage = outputMessage + "\n!!! Fatal Error Occurred and Operation aborted. [ commit2 ] !!!";
				info.scripts = null;
			}
			
		} catch (Exception x) {
			x.printStackTrace();
			// Reached on a failure before the commit, including a failed connection. The rollback
			// and the close in the finally block swallow their own errors, including a null
			// connection.
			try { conn.rollback(); } catch (Exception e) {}
			outputMessage = outputMessage + "\n!!! Fatal Error Occurred and Operation aborted. [" + x.getLocalizedMessage() + "] !!!";
			info.scripts = null;
		} finally {
			try { conn.close(); } catch (Exception e) {}
		}
		
		// The message is written in every case, including after a fatal error, and the client
		// receives it as the response body.
		OutputStream out = response.getOutputStream();
		out.write(outputMessage.getBytes("UTF-8"));
		out.flush();
		logger.debug(Util.now() + "importScript [END]");
	}
	
	/**
	 * Import progress kept in the session between callbacks. execCount and importIndex restart for
	 * each chunk, while okCount, ngCount, fileReadCount and start run across the whole import.
	 */
	public static class ImportInfo implements Serializable
	{
		/**
		 * Position of the next statement to run within scripts.
		 */
		public int importIndex = 0;
		public int okCount = 0;
		public int ngCount = 0;
		public int execCount = 0;
		public int fileReadCount = 0;
		public long start = 0;
		/**
		 * A statement cut off at the end of a non-final chunk, put in front of the next chunk's
		 * text.
		 */
		public String reservedStatement = "";
		public String charset = "";
		/**
		 * Null means no chunk is in progress and the next call will parse the current upload.
		 */
		public ArrayList<String> scripts = null;
		public boolean isFinal = false;
	}
}

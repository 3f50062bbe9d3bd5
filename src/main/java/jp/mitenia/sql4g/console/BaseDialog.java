/*
 * Sets the dialog template path and provides a database connection to subclasses. When a request
 * is given, a non-empty template root from a request attribute is prefixed to the dialog and
 * control template paths. getConnection treats the parent page as a MainPage and opens the
 * connection for that page's selected database name.
 */
package jp.mitenia.sql4g.console;

import java.io.Serializable;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.sql4g.SQL4GServlet;
import jp.mitenia.util.StringUtil;
import jp.mitenia.web.DefaultDialog;

/**
 * ダイアログの基底クラス
 */
public class BaseDialog<E extends Serializable> extends DefaultDialog<E> {
	/**
	 * Relative path; only the request constructor may prefix it with the template root.
	 */
	public String		tplLsjControl	= "common/lsjcontrol.html";

	public BaseDialog(E... e) {
		super(e);
	}

	/**
	 * コンストラクタ<br>
	 * テンプレートルートが指定されていれば、テンプレートのパスにそれを付加する。
	 * 
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @param e
	 */
	public BaseDialog(HttpServletRequest request, HttpServletResponse response, E... e) {
		super(request, response, e);
		// Only a non-null, non-empty root is applied; for example root "t1" gives
		// "t1/common/DefaultDialog.html" and "t1/common/lsjcontrol.html".
		String templateRoot = (String) request.getAttribute(SQL4GServlet.RA_TEMPALTE_ROOT);
		if (templateRoot != null && !templateRoot.equals("")) {
			setTemplateName(templateRoot + "/common/DefaultDialog.html");
			tplLsjControl = templateRoot + "/" + tplLsjControl;
		} else
			setTemplateName("common/DefaultDialog.html");
	}

	/**
	* コネクションを取得する。
	*/
	public Connection getConnection() throws Exception {
		Connection conn = null;
		try {
			// Any failure here is printed and replaced by one exception with a fixed message. That
			// includes a parent page that is not a MainPage, no selected database, or an error
			// from MainPage.getConnection.
			MainPage mainPage = (MainPage) parentPage;
			if (StringUtil.isNullString(mainPage.getSelectedDatabaseName()))
				throw new Exception("コネクションの取得に失敗しました。データベースを接続してください。");
			conn = mainPage.getConnection(mainPage.getSelectedDatabaseName());
		} catch (Exception x) {
			x.printStackTrace();
			throw new Exception("コネクションの取得に失敗しました。データベースを接続してください。");
		}
		return conn;
	}
}

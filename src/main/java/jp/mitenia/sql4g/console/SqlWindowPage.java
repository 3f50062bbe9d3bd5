/*
 * Ajax page for a SQL console. The input table holds one row whose textArea column carries the SQL
 * text; executeSQL splits that text into statements and runs them on a connection for the selected
 * database. Statements starting with SELECT, SCRIPT or EXPLAIN load tableResult, whose current
 * page getSQLResultJSON renders as HTML header and body strings plus column widths and a row
 * count; other statements run as updates. Each outcome is appended to message as HTML, conn.commit
 * runs after the last statement and conn.rollback on the first exception. paging moves through the
 * last query result and clearSQL empties the input.
 */
package jp.mitenia.sql4g.console;

import java.io.Serializable;
import java.sql.Connection;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.data.Column;
import jp.mitenia.data.Row;
import jp.mitenia.soja.LSJson;
import jp.mitenia.sql.UpdateSQL;
import jp.mitenia.util.StringUtil;
import jp.mitenia.web.ActionPage;
import jp.mitenia.web.HTML;
import jp.mitenia.web.WebDataTable;
import jp.mitenia.web.WebSQLTable;

import org.json.JSONObject;

/**
 * SQLを実行するAjaxPage
 */
public class SqlWindowPage extends BasePage {


	/* ----------テーブル--------------- */
	/** SQL入力テーブル */
	public WebDataTable tableInput = new WebDataTable( new Serializable[0]);

	/** SQL結果テーブル */
	public WebSQLTable<Row> tableResult = null;


	/* ----------プロパティ--------------- */

	/** メッセージ */
	@ActionPage.EscapeString(isEscapeString=false)
	public String message = "";
	/** エラーメッセージ */
	public String errorMessage = "";


	public SqlWindowPage( HttpServletRequest request,
						HttpServletResponse response) throws Exception {
		super( request, response);
		setUseAjax(true);
		setStrictSession(true);


		// A single textArea column and one appended row, which executeSQL and clearSQL reach
		// through getRow.
		tableInput.addColumns( new String[]{"textArea"});
		tableInput.activate();
		tableInput.appendRow();
	}

	/**
	 * <pre>
	 * SQLを実行します。
	 * SQLで選択された場合は、結果画面にSelect結果をセットします。
	 * INSERT/UPDATE/DELETEの場合は、件数を表示します。
	 * 両方が実行された場合は、SQL毎に実行結果を表示します。
	 * </pre>
	 */
	public void executeSQL() throws Exception {
		// Cleared first so no text from an earlier request carries over.
		message = "";
		errorMessage = "";
		String sqlText
			= tableInput.getRow().getValueAsString( "textArea");
		Connection conn = null;
		try {
			// Without a selected database the response carries only errorMessage and no connection
			// is opened.
			if (StringUtil.isNullString( getSelectedDatabaseName())) {
				errorMessage = "コネクションの取得に失敗しました。データベースを接続してください。";
				writeAjaxResponse();
				return;
			}
			conn = getConnection( getSelectedDatabaseName());
		} catch (Exception x) {
			x.printStackTrace();
			errorMessage = "コネクションの取得に失敗しました。データベースを接続してください。";
			writeAjaxResponse();
			return;
		}
		JSONObject json = new JSONObject();
		try {
			UpdateSQL updateSQL = new UpdateSQL();
			updateSQL.setConnection( conn);
			// セミコロン区切りを分割してループ処理
			// コメント行を除き、改行は残す
			sqlText = StringUtil.deleteCR( sqlText).replaceAll( "(?m)^\\s*--.*$", "");

			sqlText = sqlText.trim();
			// Cuts at every ";" with no regard for quoting; e.g. "SELECT 1; UPDATE t SET a=1"
			// gives two statements.
			StringTokenizer st = new StringTokenizer( sqlText, ";", false);
			while (st.hasMoreTokens()) {
				String sql = st.nextToken();
				if (sql == null || sql.length() == 0) {
					continue;
				}
				sql = sql.trim();
				// Catches whitespace-only tokens, such as the one between "; ;", which the
				// tokenizer does return.
				if (sql.length() == 0) {
					continue;
				}

				// The upper-cased copy is used only to classify the statement; the original text
				// is what runs.
				String s = sql.toUpperCase();
				int resultCount = 0;
				if (s.startsWith( "SELECT")
						|| s.startsWith( "SCRIPT")
						|| s.startsWith( "EXPLAIN")) {
					// A fresh table for each query, so after a batch tableResult and json reflect
					// only the last query.
					tableResult = new WebSQLTable<Row>( new Row[0]);
					if (s.startsWith( "SELECT")) {
						tableResult.setPageDivReserve( true);
					}
					tableResult.setShowRows( SHOW_ROWS);
					tableResult.setConnection( conn);
					tableResult.setSQL( sql);
					tableResult.activate( conn);
					json = getSQLResultJSON();
					// Parses back the string count that getSQLResultJSON built from getRowCount.
					resultCount = Integer.parseInt(( String)json.get( "result_count"));
				} else {
					updateSQL.setSQL( sql);
					resultCount = updateSQL.executeUpdate( true, true);
				}

				// A blank line separates the reports of consecutive statements.
				if ( ! "".equals( message)) {
					message += "<br /><br />";
				}
				message += "----------------------------------------------<br />";
				// message is assembled as HTML here, so the statement text is escaped while the
				// separators and <br /> stay raw.
				message += HTML.escape( sql, false, true) + "<br />";
				// Only SELECT, INSERT, DELETE and UPDATE report a count; SCRIPT, EXPLAIN and
				// anything else get the generic line.
				if (s.startsWith( "SELECT")) {
					message += Integer.toString( resultCount) + " Rows Selected.";
				} else if (s.startsWith( "INSERT")){
					message += Integer.toString( resultCount) + " Rows Inserted.";
				} else if (s.startsWith( "DELETE")){
					message += Integer.toString( resultCount) + " Rows Deleted.";
				} else if (s.startsWith( "UPDATE")){
					message += Integer.toString( resultCount) + " Rows Updated.";
				} else {
					message += "SQL Statement Executed.";
				}
			}
			// One commit after all statements, so the batch succeeds or fails as a unit.
			conn.commit();
		} catch (Exception x) {
			// The rollback also undoes earlier statements of the same batch; the return still runs
			// the finally block, which sends json as it stood before the failing statement.
			conn.rollback();
			x.printStackTrace();
			errorMessage = x.getMessage();
			return;
		} finally {

			// Runs on success and failure alike, closing the connection and sending the single
			// Ajax response.
			conn.close();
			// AJAXの場合は、これを実行する
			writeAjaxResponse( json);
		}
	}


	/**
	 * <pre>
	 * SQL実行結果テーブルのページングを行います。
	 * first/prev/next/lastの指定を受け取ります。
	 * </pre>
	 * @param direction パラメータ
	 */
	public void paging( String direction) throws Exception {
		Connection conn = null;
		message = "";
		errorMessage = "";
		try {
			if (StringUtil.isNullString( getSelectedDatabaseName())) {
				errorMessage = "コネクションの取得に失敗しました。データベースを接続してください。";
				writeAjaxResponse();
				return;
			}
			conn = getConnection( getSelectedDatabaseName());
		} catch (Exception x) {
			x.printStackTrace();
			errorMessage = "コネクションの取得に失敗しました。データベースを接続してください。";
			writeAjaxResponse();
			return;
		}
		JSONObject json = new JSONObject();
		try {
			// A direction other than first, prev, next or last leaves the page unchanged but still
			// re-renders it.
			if ("first".equals( direction)) {
				tableResult.pageFirst( conn);
			} else if ("prev".equals( direction)) {
				tableResult.pagePrevious( conn);
			} else if ("next".equals( direction)) {
				tableResult.pageNext( conn);
			} else if ("last".equals( direction)) {
				tableResult.pageLast( conn);
			}
			json = getSQLResultJSON();
		} catch (Exception x) {
			conn.rollback();
			x.printStackTrace();
			errorMessage = x.getMessage();
			return;
		} finally {

			conn.close();
			// AJAXの場合は、これを実行する
			writeAjaxResponse( json);
		}
	}

	/**
	 * tableResultの内容からSQL実行結果を表すJSONObjectを生成して返します。
	 * @return json
	 */
	private JSONObject getSQLResultJSON() throws Exception{
		JSONObject json = new JSONObject();
		String result_head = "";
		String result_body = "";
		String result_head_max = "";
		String result_count = "";

		// Maps each column name to its display length, with 4 for the row-number column "*"; the
		// client receives it as the JSON string result_head_max.
		HashMap<String, Integer> lengthMap = new HashMap<String, Integer>();
		// ヘッダー部HTML
		result_head = "<tr><th>*</th>";
		lengthMap.put( "*", 4);
		for (Column col : tableResult.getColumnArray()) {
			result_head += "<th>" + HTML.escape( col.getName(), false, true) + "</th>";
			lengthMap.put( col.getName(), getDispLength( col));
		}
		result_head += "</tr>";
		result_head_max = LSJson.serialize( lengthMap, true);

		int rowNum = 0;
		if (tableResult.getRowCount() > 0) {
			// ボディ部HTML
			rowNum = tableResult.getPageStartRowNum();
			// Walks the rows of the current page with the table cursor, escaping each value before
			// it goes into the body HTML.
			tableResult.first();
			while (tableResult.inBounds()) {
				result_body += "<tr><th>" + rowNum + "</th>";
				for (Column col : tableResult.getColumnArray()) {
					result_body += "<td>" + HTML.escape(
								tableResult.getRow().getValueAsString(
									col.getName()), false, true) + "</td>";
				}
				result_body += "</tr>";
				tableResult.next();
				rowNum++;
			}
		}
		// Sent as a string, which executeSQL parses back into resultCount.
		result_count = Integer.toString( tableResult.getRowCount());

		json.put( "result_head", result_head);
		json.put( "result_body", result_body);
		json.put( "result_head_max", result_head_max);
		json.put( "result_count", result_count);

		return json;

	}

	/**
	 * テキストエリアに表示しているSQLをクリアします。
	 * 実行結果テーブルもクリアします。
	 */
	public void clearSQL() throws Exception {
		message = "";
		errorMessage = "";
		// The row is put into editing, changed and then validated, in that order.
		tableInput.getRow().startEditing();
		tableInput.getRow().setValueAsString( "textArea", "");
		tableInput.getRow().validate();
		tableResult = null;
		show();
	}

}

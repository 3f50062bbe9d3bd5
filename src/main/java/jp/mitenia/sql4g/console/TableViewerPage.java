/*
 * Serves an Ajax table viewer. loadTable builds a paged WebSQLTable over SELECT * of one
 * schema-qualified table, and paging moves that same table object to another page. Both methods
 * open a connection for the call and render the current page through getSQLResultJSON into HTML
 * header and body strings, column widths and a row count. They then close the connection and write
 * the JSON as the Ajax response. The table object and database name are kept in fields between
 * calls, so paging relies on an earlier loadTable on the same page instance.
 */
package jp.mitenia.sql4g.console;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.data.Column;
import jp.mitenia.data.Row;
import jp.mitenia.soja.LSJson;
import jp.mitenia.util.StringUtil;
import jp.mitenia.web.HTML;
import jp.mitenia.web.WebSQLTable;

import org.json.JSONObject;

public class TableViewerPage extends BasePage {
	/**
	 * Holds the result set and page position between loadTable and later paging calls.
	 */
	public WebSQLTable<Row> tableResult = null;
	public String errorMessage = "";

	/**
	 * Remembered by loadTable so that paging reconnects to the same database.
	 */
	private String databaseName;

	public TableViewerPage(HttpServletRequest request,HttpServletResponse response) throws Exception {
		super(request, response);
		this.setUseAjax(true);
		this.setStrictSession(true);
	}

	public void loadTable(String databaseName,String schemaName,String tableName) throws Exception {
		Connection conn = null;
		this.errorMessage = "";
		this.databaseName = databaseName;

		this.tableResult = new WebSQLTable<Row>();
		this.tableResult.setShowRows(BasePage.SHOW_ROWS);
		this.tableResult.setPageDivReserve(true);

		try {
			// Without a selected database it answers with the error message only and never opens a
			// connection.
			if (StringUtil.isNullString(this.getSelectedDatabaseName())) {
				this.errorMessage = "コネクションの取得に失敗しました。データベースを接続してください。";
				this.writeAjaxResponse();
				return;
			}
			conn = this.getConnection(databaseName);
		} catch (Exception x) {
			x.printStackTrace();
			this.errorMessage = "コネクションの取得に失敗しました。データベースを接続してください。";
			this.writeAjaxResponse();
			return;
		}

		JSONObject json = new JSONObject();

		try {
			// Schema and table names are quoted rather than inserted raw, so a name containing the
			// quote character stays a single identifier.
			String sql = "SELECT * FROM " + quoteIdentifier(conn, schemaName) + "." + quoteIdentifier(conn, tableName);
			this.tableResult.setConnection(conn);
			this.tableResult.setSQL(sql);
			this.tableResult.activate(conn);

			json = getSQLResultJSON();

		} catch (Exception x) {
			conn.rollback();
			x.printStackTrace();
			this.errorMessage = x.getMessage();
			return;
		} finally {
			conn.close();
			this.writeAjaxResponse(json);
		}
	}

	public void paging(String direction) throws Exception {

		Connection conn = null;

		this.errorMessage = "";

		try {
			if (StringUtil.isNullString(this.getSelectedDatabaseName())) {
				this.errorMessage = "コネクションの取得に失敗しました。データベースを接続してください。";
				this.writeAjaxResponse();
				return;
			}
			conn = this.getConnection(this.databaseName);
		} catch (Exception x) {
			x.printStackTrace();
			this.errorMessage = "コネクションの取得に失敗しました。データベースを接続してください。";
			this.writeAjaxResponse();
			return;
		}

		JSONObject json = new JSONObject();

		try {
			// An unrecognized direction leaves the page where it is and just renders it again.
			if ("first".equals(direction)) this.tableResult.pageFirst(conn);
			else if ("prev".equals(direction)) this.tableResult.pagePrevious(conn);
			else if ("next".equals(direction)) this.tableResult.pageNext(conn);
			else if ("last".equals(direction)) this.tableResult.pageLast(conn);

			json = getSQLResultJSON();

		} catch (Exception x) {
			conn.rollback();
			x.printStackTrace();
			this.errorMessage = x.getMessage();
			return;
		} finally {
			conn.close();
			this.writeAjaxResponse(json);
		}
	}

	/**
	 * Uses the driver's identifier quote string, falls back to a double quote when that is blank,
	 * and doubles any embedded quotes. For example, with a double quote, a"b becomes "a""b", and a
	 * null name becomes an empty quoted identifier.
	 */
	private static String quoteIdentifier(Connection conn, String name) throws SQLException {
		String quote = conn.getMetaData().getIdentifierQuoteString();
		if (quote == null || quote.trim().length() == 0) quote = "\"";
		quote = quote.trim();
		String value = (name == null) ? "" : name;
		return quote + value.replace(quote, quote + quote) + quote;
	}

	private JSONObject getSQLResultJSON() throws Exception {

		JSONObject json = new JSONObject();

		String result_head = "";
		String result_body = "";
		String result_count = "";

		String result_head_max = "";

		HashMap<String,Integer> lengthMap = new HashMap<String,Integer>();

		// The leading column holds row numbers and gets a fixed display length of 4 under the key
		// "*".
		result_head = "<tr><th>*</th>";
		lengthMap.put("*", 4);

		for (Column col : this.tableResult.getColumnArray()) {
			result_head += "<th>" + HTML.escape(col.getName(), false, true) + "</th>";

			lengthMap.put(col.getName(), getDispLength(col));
		}
		result_head += "</tr>";
		result_head_max = LSJson.serialize(lengthMap, true);

		if (this.tableResult.getRowCount() > 0) {

			// Numbers rows from the page's first row, so numbering continues across pages.
			int rowNum = this.tableResult.getPageStartRowNum();

			this.tableResult.first();
			while (this.tableResult.inBounds()) {
				result_body += "<tr><th>" + rowNum + "</th>";

				for (Column col : this.tableResult.getColumnArray()) {
					result_body += "<td>" + HTML.escape(this.tableResult.getRow().getValueAsString(col.getName()), false, true) + "</td>";
				}
				result_body += "</tr>";
				this.tableResult.next();
				rowNum ++;
			}
		}

		// Sent as a string, like the other fields.
		result_count = Integer.toString(this.tableResult.getRowCount());

		json.put("result_head", result_head);
		json.put("result_body", result_body);

		json.put("result_head_max", result_head_max);

		json.put("result_count", result_count);

		return json;
	}
}

/*
 * Renders an export dialog for a servlet-based web console and sends either a CSV dump of one
 * chosen table or the output of a SCRIPT statement to the browser as a file download. The
 * constructor loads client data and defaults the export type to CSV. getFormElements and
 * getButtons build the HTML form from the annotated Data fields. chengeSchema answers an Ajax call
 * by re-rendering the table combobox as JSON, and exportRun checks the submitted form and hands
 * off to exportCSV or exportSCRIPT. Failures land in errorMessage and cause the dialog to be shown
 * again instead of a download.
 */
package jp.mitenia.sql4g.console;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.data.Column;
import jp.mitenia.data.ITableDef.ColumnDef;
import jp.mitenia.data.Row;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql4g.SQL4GServlet;
import jp.mitenia.util.StringUtil;
import jp.mitenia.web.DefaultDialog;
import jp.mitenia.web.HTML;
import jp.mitenia.web.WebSQLTable;

import org.json.JSONObject;

public class ExportDialog extends BaseDialog<ExportDialog.Data> {

	/**
	 * The onchange handler calls the client-side radioChange() when the export type is switched.
	 */
	static final String RADIO_STYLE = "onchange=\"radioChange()\""
			+ " class=\"i_radio\"" + " id=\"export_type\"";
	/**
	 * The string passed to ls.exec names the server method exportRun, so the two names must stay
	 * in sync.
	 */
	static final String BUTTON_STYLE_EXPORT = "onclick=\"ls.exec('exportRun');\""
			+ " class=\"w_70\"";
	static final String TEXTAREA_STYLE = "id=\"result_text\""
			+ " cols=80 rows=8";
	/**
	 * The string passed to ls.ajax names the server method chengeSchema, with that spelling, and
	 * ajaxUpdateTableSelect receives its JSON reply.
	 */
	static final String COMBOBOX_STYLE_SCHEMA = "onchange=\"ls.ajax('chengeSchema',ajaxUpdateTableSelect)\""
			+ " class=\"w_200\"" + " id=\"sel_schema\"";
	static final String COMBOBOX_STYLE_TABLE = "class=\"w_200\""
			+ " id=\"sel_table\"";
	static final String CHECKBOX_STYLE_SIMPLE = "id=\"checkbox_simple\"";
	static final String CHECKBOX_STYLE_NODATA = "id=\"checkbox_nodata\"";
	static final String CHECKBOX_STYLE_NOPASSWORDS = "id=\"checkbox_nopasswords\"";
	static final String CHECKBOX_STYLE_NOSETTINGS = "id=\"checkbox_nosettings\"";
	static final String CHECKBOX_STYLE_DROP = "id=\"checkbox_drop\"";

	public static class Data implements Serializable {
		@ColumnDef(caption = "エクスポートタイプ", defaultInputEditor = Column.InputType.RADIO, defaultInputStyle = RADIO_STYLE, optionType = CodeSql4g.ExportType.class)
		public String exportType;
		@ColumnDef(caption = "スキーマ", defaultInputEditor = Column.InputType.COMBOBOX, defaultInputStyle = COMBOBOX_STYLE_SCHEMA, optionType = CodeSql4g.SchemaInfo.class)
		public String schemaSelect;
		@ColumnDef(caption = "テーブル", defaultInputEditor = Column.InputType.COMBOBOX, defaultInputStyle = COMBOBOX_STYLE_TABLE, optionType = CodeSql4g.TableInfo.class)
		public String tableSelect;
		@ColumnDef(caption = "SIMPLE", defaultInputEditor = Column.InputType.CHECKBOX, defaultInputStyle = CHECKBOX_STYLE_SIMPLE, optionType = CodeSql4g.TableInfo.class)
		public String optionSimple;
		@ColumnDef(caption = "NODATA", defaultInputEditor = Column.InputType.CHECKBOX, defaultInputStyle = CHECKBOX_STYLE_NODATA, optionType = CodeSql4g.TableInfo.class)
		public String optionNodata;
		@ColumnDef(caption = "NOPASSWORDS", defaultInputEditor = Column.InputType.CHECKBOX, defaultInputStyle = CHECKBOX_STYLE_NOPASSWORDS, optionType = CodeSql4g.TableInfo.class)
		public String optionNopasswords;
		@ColumnDef(caption = "NOSETTINGS", defaultInputEditor = Column.InputType.CHECKBOX, defaultInputStyle = CHECKBOX_STYLE_NOSETTINGS, optionType = CodeSql4g.TableInfo.class)
		public String optionNosettings;
		@ColumnDef(caption = "DROP", defaultInputEditor = Column.InputType.CHECKBOX, defaultInputStyle = CHECKBOX_STYLE_DROP, optionType = CodeSql4g.TableInfo.class)
		public String optionDrop;
		@ColumnDef(caption = "実行", defaultInputEditor = Column.InputType.BUTTON, defaultInputStyle = BUTTON_STYLE_EXPORT, defaultValue = "実行")
		public String btnExport;
	}

	/**
	 * Cleared at the start of each exportRun; a non-empty value after an export makes exportRun
	 * call show() so the dialog is redisplayed.
	 */
	public String errorMessage = "";

	public ExportDialog(HttpServletRequest request, HttpServletResponse response)
			throws DataException {

		// Every column lookup below addresses row 0 of this data table through
		// toRequestParameterName(0, ...).
		super(request, response, new Data[] {});
		String templateRoot = (String) request
				.getAttribute(SQL4GServlet.RA_TEMPALTE_ROOT);
		// A non-empty template root from the request is used as a path prefix; null or "" falls
		// back to the relative template path.
		if (templateRoot != null && !templateRoot.equals(""))
			setTemplateName(templateRoot + "/sql4gadmin/ExportDialog.html");
		else
			setTemplateName("sql4gadmin/ExportDialog.html"); // テンプレートHTMLファイルの設定
		setButtons(new DefaultDialog.Button[] { DefaultDialog.Button.CLOSE }); // ダイアログの下部に表示されるボタン
		// 初期化
		acceptCleintData();
		getDataTable().entity.exportType = CodeSql4g.ExportType.CSV;
		setTitle("エクスポート");
	}

	private static final String CSV_DELIMITER = ","; // SQL結果のエクスポート時のデリミタ

	protected String getFormElements() throws Exception {

		String elements = "";
		boolean readOnly = false;
		// In SCRIPT mode the schema and table choices are blanked and made read-only. The option
		// checkboxes below use the opposite flag, so they are editable only in SCRIPT mode.
		if (getDataTable().entity.exportType.equals(CodeSql4g.ExportType.SCRIPT)) {

			getDataTable().entity.schemaSelect = "";
			getDataTable().entity.tableSelect = "";

			readOnly = true;
		}
		// ---------- エクスポートタイプ
		elements += "<div class=\"sub_main_box_d1\">";
		Column c = getDataTable().getColumn("exportType");
		String name = getDataTable().toRequestParameterName(0, c.getName());
		String value = HTML.escape(getDataTable().entity.exportType);
		elements += HTML.toDefaultInputEditor(c, name, value);
		elements += "</div>";

		// ---------- データベース
		MainPage mainPage = (MainPage) parentPage;
		String selectedDatabaseName = mainPage.getSelectedDatabaseName();

		// With no database selected, the label shows an empty name.
		if (StringUtil.isNullString(selectedDatabaseName)) {
			selectedDatabaseName = "";

		}

		elements += "<div class=\"sub_main_box_d2\">";
		elements += "<span>データベース名 ： ";
		elements += selectedDatabaseName;
		elements += "</span>";
		elements += "</div>";

		// ---------- スキーマ
		elements += "<div class=\"sub_main_box_d2\">";
		c = getDataTable().getColumn("schemaSelect");
		name = getDataTable().toRequestParameterName(0, c.getName());
		value = HTML.escape(getDataTable().entity.schemaSelect);
		c.setReadOnly(readOnly);
		// The four-argument toDefaultInputEditor is given the request, so these attributes must be
		// set before it is called to build the combobox options.
		getRequest().setAttribute(CodeSql4g.RA_MAIN_PAGE, getParentPage());
		elements += "<span>";
		elements += c.getCaption();
		elements += " ： ";
		elements += "</span>";
		elements += HTML.toDefaultInputEditor(c, name, value, getRequest());
		elements += "</div>";

		// ---------- テーブル
		elements += "<div class=\"sub_main_box_d2\"" + " id=\"table_select\">";
		c = getDataTable().getColumn("tableSelect");
		name = getDataTable().toRequestParameterName(0, c.getName());
		value = HTML.escape(getDataTable().entity.tableSelect);
		c.setReadOnly(readOnly);
		getRequest().setAttribute(CodeSql4g.RA_MAIN_PAGE, getParentPage());
		// Passes the schema currently held in the entity along with the request used to render the
		// table combobox.
		getRequest().setAttribute(CodeSql4g.RA_SCHEMA_SELECT,
				getDataTable().entity.schemaSelect);
		elements += "<span>";
		elements += c.getCaption();
		elements += " ： ";
		elements += "</span>";
		elements += HTML.toDefaultInputEditor(c, name, value, getRequest());
		elements += "</div>";

		// ---------- オプション
		elements += "<div class=\"sub_main_box_d2\">";
		elements += "<span>SCRIPTオプション ： ";
		elements += "</span>";
		// ---------- SIMPLE
		c = getDataTable().getColumn("optionSimple");
		name = getDataTable().toRequestParameterName(0, c.getName());
		value = HTML.escape(getDataTable().entity.optionSimple);
		c.setReadOnly(!readOnly);
		// The editor type is reset to CHECKBOX here because the previous render of this same
		// Column object left it as HIDDEN.
		c.setDefaultInputEditor(Column.InputType.CHECKBOX);
		elements += HTML.toDefaultInputEditor(c, name, value);
		elements += "&nbsp&nbsp";
		// The same parameter name is written again as a hidden input with "false", because a
		// browser sends nothing for an unchecked box. This keeps a value present for the option.
		c.setDefaultInputEditor(Column.InputType.HIDDEN);
		elements += HTML.toDefaultInputEditor(c, name, "false");
		// ---------- NODATA
		c = getDataTable().getColumn("optionNodata");
		name = getDataTable().toRequestParameterName(0, c.getName());
		value = HTML.escape(getDataTable().entity.optionNodata);
		c.setReadOnly(!readOnly);
		c.setDefaultInputEditor(Column.InputType.CHECKBOX);
		elements += HTML.toDefaultInputEditor(c, name, value);
		elements += "&nbsp&nbsp";
		c.setDefaultInputEditor(Column.InputType.HIDDEN);
		elements += HTML.toDefaultInputEditor(c, name, "false");
		// ---------- NOPASSWORDS
		c = getDataTable().getColumn("optionNopasswords");
		name = getDataTable().toRequestParameterName(0, c.getName());
		value = HTML.escape(getDataTable().entity.optionNopasswords);
		c.setReadOnly(!readOnly);
		c.setDefaultInputEditor(Column.InputType.CHECKBOX);
		elements += HTML.toDefaultInputEditor(c, name, value);
		elements += "&nbsp&nbsp";
		c.setDefaultInputEditor(Column.InputType.HIDDEN);
		elements += HTML.toDefaultInputEditor(c, name, "false");
		// ---------- NOSETTINGS
		c = getDataTable().getColumn("optionNosettings");
		name = getDataTable().toRequestParameterName(0, c.getName());
		value = HTML.escape(getDataTable().entity.optionNosettings);
		c.setReadOnly(!readOnly);
		c.setDefaultInputEditor(Column.InputType.CHECKBOX);
		elements += HTML.toDefaultInputEditor(c, name, value);
		elements += "&nbsp&nbsp";
		c.setDefaultInputEditor(Column.InputType.HIDDEN);
		elements += HTML
				.toDefaultInputEditor(c, name, "false");
		// ---------- DROP
		c = getDataTable().getColumn("optionDrop");
		name = getDataTable().toRequestParameterName(0, c.getName());
		value = HTML.escape(getDataTable().entity.optionDrop);
		c.setReadOnly(!readOnly);
		c.setDefaultInputEditor(Column.InputType.CHECKBOX);
		elements += HTML.toDefaultInputEditor(c, name, value);
		elements += "&nbsp&nbsp";
		c.setDefaultInputEditor(Column.InputType.HIDDEN);
		elements += HTML.toDefaultInputEditor(c, name, "false");
		elements += "</div>";

		return elements;
	}

	// ------------------------------------------------------
	// 実行ボタン
	// ------------------------------------------------------
	@Override
	protected String getButtons() {
		String elements = "";
		try {
			// If rendering the export button fails, the error is only printed and the parent's
			// buttons are still appended.
			Column c = getDataTable().getColumn("btnExport"); // 実行ボタンカラムを取得
			String name = getDataTable().toRequestParameterName(0, c.getName()); // HTML内でのパラメータ名を取得
			String value = HTML.escape(getDataTable().entity.btnExport);
			elements += HTML.toDefaultInputEditor(c, name, value); // HTMLエレメント（ボタン）を取得
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		elements += super.getButtons(); // 各種ダイアログのボタンが下部に表示されるように、親クラスのgetButtonsメソッドも呼び出す
		return elements;
	}

	// ------------------------------------------------------
	// TableSelect取得
	// ------------------------------------------------------
	private JSONObject getTableSelectJSON() throws Exception {

		JSONObject json = new JSONObject();
		String table_select = "";
		// A schema change clears the chosen table, so the re-rendered list starts with nothing
		// selected.
		getDataTable().entity.tableSelect = "";
		// Read-only state follows the export type, the same way it does in getFormElements.
		if (getDataTable().entity.exportType.equals(CodeSql4g.ExportType.SCRIPT)) {
			getDataTable().getColumn("tableSelect").setReadOnly(true);
		} else {
			getDataTable().getColumn("tableSelect").setReadOnly(false);
		}
		// ---------- テーブル
		Column c = getDataTable().getColumn("tableSelect");
		String name = getDataTable().toRequestParameterName(0, c.getName());
		String value = HTML.escape(getDataTable().entity.tableSelect);
		getRequest().setAttribute(CodeSql4g.RA_MAIN_PAGE, getParentPage());
		getRequest().setAttribute(CodeSql4g.RA_SCHEMA_SELECT,
				getDataTable().entity.schemaSelect);
		table_select += "<span>";
		table_select += c.getCaption();
		table_select += " ： ";
		table_select += "</span>";
		table_select += HTML.toDefaultInputEditor(c, name, value, getRequest());
		// The key "table_select" has the same name as the id of the table div written in
		// getFormElements.
		json.put("table_select", table_select);
		return json;
	}

	public void exportRun() throws Exception {

		errorMessage = "";
		try {

			// Fills the entity from the submitted request parameters before any field is checked.
			getDataTable().checkRequest(request);
			// A CSV export needs both a schema and a table. If either is blank, the dialog is
			// re-shown with a prompt and nothing is exported.
			if (getDataTable().entity.exportType.equals(CodeSql4g.ExportType.CSV)) {
				if (StringUtil.isNullString(getDataTable().entity.schemaSelect)) {
					errorMessage = "エクスポート対象のスキーマを選択してください。";
					show();
					return;
				}
				if (StringUtil.isNullString(getDataTable().entity.tableSelect)) {
					errorMessage = "エクスポート対象のテーブルを選択してください。";
					show();
					return;
				}
				exportCSV();
			} else if (getDataTable().entity.exportType.equals(CodeSql4g.ExportType.SCRIPT)) {
				exportSCRIPT();
			}

			// Both exporters catch their own exceptions and only set errorMessage, so this check
			// is how those failures reach the screen.
			if (StringUtil.isNotNullString(errorMessage)) {
				show();
			}
		} catch (Exception ex) {
			// Catches failures outside the exporters' own handlers, such as errors from
			// checkRequest, and shows the exception message.
			errorMessage = ex.getMessage();
			show();
		}
	}

	// ------------------------------------------------------
	// CSVエクスポート
	// ------------------------------------------------------

	private void exportCSV() throws Exception {

		String escapeStr = new String();
		Connection conn = getConnection();
		try {

			// Built with an empty row array; the rows come from activate running the SQL.
			WebSQLTable<Row> tableResult = new WebSQLTable<Row>(new Row[] {}); // テーブル（画面に表示されるSQL結果の表）と、データベースに接続するコンポーネント
			tableResult.setConnection(conn);

			String schemaName = getDataTable().entity.schemaSelect; // スキーマ
			String tableName = getDataTable().entity.tableSelect; // テーブル
			// The submitted schema and table strings are not placed into the SQL as they are. Only
			// a quoted name that database metadata reports as existing is used.
			String sql = "SELECT * FROM "
					+ toQualifiedTableName(conn, schemaName, tableName);

			tableResult.setSQL(sql); // SQL設定

			// SQL実行
			tableResult.activate(conn);

			// For example, table ORDERS downloads as ORDERS.csv.
			String fileName = getDataTable().entity.tableSelect + ".csv";
			// The content type with charset is set before getWriter is called, so the writer
			// encodes output as Windows-31J.
			getResponse().setContentType(
					"application/octet-stream;charset=Windows-31J");
			getResponse().setHeader("Content-Disposition",
					"attachment; filename=" + fileName);

			PrintWriter out = getResponse().getWriter();

			// カラム出力
			int cnt = tableResult.getColumnCount();
			StringBuffer strCap = new StringBuffer();
			// Header line: each column caption in double quotes, joined by commas. For example,
			// columns ID and NAME give "ID","NAME".
			for (int i = 0; i < cnt; i++) {
				if (i != 0) {
					strCap.append(CSV_DELIMITER);
				}
				strCap.append("\"" + tableResult.getColumn(i).getCaption()
						+ "\"");
			}
			out.println(strCap.toString());

			// 行出力
			for (Row row : tableResult.visibleRows()) {
				StringBuffer strVal = new StringBuffer();
				for (int i = 0; i < cnt; i++) {
					if (i != 0) {
						strVal.append(CSV_DELIMITER);
					}
					// A string value has CRLF reduced to LF and each quote doubled, then it is
					// wrapped in quotes. For example, He said "hi" becomes "He said ""hi""". Any
					// other type is written unquoted with its commas removed, so 1,234 becomes
					// 1234.
					if (tableResult.getColumn(i).getType() == Column.Type.STRING) {
						escapeStr = row.getValueAsString(i).replaceAll(
								"\r\n", "\n");
						escapeStr = escapeStr.replaceAll("\"", "\"\"");
						strVal.append("\"" + escapeStr + "\"");
					} else {
						escapeStr = row.getValueAsString(i).replaceAll(
								CSV_DELIMITER, "");
						strVal.append(escapeStr);
					}
				}
				out.println(strVal.toString());
			}

		} catch (Exception x) {
			x.printStackTrace();
			errorMessage = "エクスポートに失敗しました。";
		} finally {
			// Closed in finally, so the connection is released after both success and failure.
			conn.close();
		}

	}

	// ------------------------------------------------------
	// データベースに存在するスキーマ・テーブルを引用符付きの名前で取得
	// ------------------------------------------------------
	private static String toQualifiedTableName(Connection conn,
			String schemaName, String tableName) throws SQLException {

		// Scans every table the metadata reports. An exact schema and table match returns at once,
		// while the first case-insensitive match is kept as a fallback. If neither is found, a
		// SQLException is thrown, which exportCSV turns into its generic failure message.
		DatabaseMetaData meta = conn.getMetaData();
		String quote = meta.getIdentifierQuoteString();
		// JDBC reports a blank string when identifier quoting is unsupported; a double quote is
		// used then instead.
		if (quote == null || quote.trim().length() == 0) {
			quote = "\"";
		}
		String found = null;
		// Null filters list tables across all catalogs, schemas and table types.
		ResultSet rs = meta.getTables(null, null, null, null);
		try {
			while (rs.next()) {
				String s = rs.getString("TABLE_SCHEM");
				String t = rs.getString("TABLE_NAME");
				// Rows without a schema or table name cannot match and are skipped.
				if (s == null || t == null) {
					continue;
				}
				if (s.equals(schemaName) && t.equals(tableName)) {
					return quoteIdentifier(s, quote) + "."
							+ quoteIdentifier(t, quote);
				}
				// Only the first case-insensitive hit is kept, so with several candidates the
				// metadata order decides which one is used.
				if (found == null && s.equalsIgnoreCase(schemaName)
						&& t.equalsIgnoreCase(tableName)) {
					found = quoteIdentifier(s, quote) + "."
							+ quoteIdentifier(t, quote);
				}
			}
		} finally {
			rs.close();
		}
		if (found == null) {
			throw new SQLException("テーブルが見つかりません。");
		}
		return found;
	}

	private static String quoteIdentifier(String name, String quote) {
		// Wraps the name in the quote string and doubles any quote inside it. For example, my"tab
		// with quote " becomes "my""tab".
		return quote + name.replace(quote, quote + quote) + quote;
	}

	// ------------------------------------------------------
	// SQLスクリプトエクスポート
	// ------------------------------------------------------
	private void exportSCRIPT() throws Exception {

		Connection conn = getConnection();
		try {

			WebSQLTable<Row> tableResult = new WebSQLTable<Row>(new Row[] {}); // テーブル（画面に表示されるSQL結果の表）と、データベースに接続するコンポーネント
			tableResult.setConnection(conn);
			// Options are appended in a fixed order. For example, with SIMPLE and DROP checked,
			// the statement is SCRIPT SIMPLE DROP. Only the exact string "true" counts as checked.
			String sql = "SCRIPT";
			if (getDataTable().entity.optionSimple.equals("true")) {
				sql += " SIMPLE";
			}
			if (getDataTable().entity.optionNodata.equals("true")) {
				sql += " NODATA";
			}
			if (getDataTable().entity.optionNopasswords.equals("true")) {
				sql += " NOPASSWORDS";
			}
			if (getDataTable().entity.optionNosettings.equals("true")) {
				sql += " NOSETTINGS";
			}
			if (getDataTable().entity.optionDrop.equals("true")) {
				sql += " DROP";
			}
			tableResult.setSQL(sql); // SQL設定

			// SQL実行
			tableResult.activate(conn);

			// The download name is fixed, whatever options were chosen.
			String fileName = "SCRIPT.sql";
			getResponse().setContentType(
					"application/octet-stream;charset=Windows-31J");
			getResponse().setHeader("Content-Disposition",
					"attachment; filename=" + fileName);

			PrintWriter out = getResponse().getWriter();
			// 行出力
			for (Row row : tableResult.visibleRows()) {
				StringBuffer strVal = new StringBuffer();
				strVal.append(row.getValueAsString(0));
				out.println(strVal.toString());
			}

		} catch (Exception x) {
			x.printStackTrace();
			errorMessage = "エクスポートに失敗しました。";
		} finally {
			// Closed in finally, as in exportCSV.
			conn.close();
		}
	}

	// ------------------------------------------------------
	// スキーマ選択後のAjaxイベントメソッド（テーブル選択を更新するため）
	// ------------------------------------------------------
	public void chengeSchema() throws Exception {

		// Reached by the Ajax call named in COMBOBOX_STYLE_SCHEMA. The reply carries the table
		// combobox rebuilt for the schema that was just submitted.
		getDataTable().checkRequest(request); // 画面からデータを受け取る
		writeAjaxResponse(getTableSelectJSON()); // JSONオブジェクトをクライアントに返す
	}

}

/*
 * Runs a web dialog that uploads a SQL script through a Java Web Start client and executes it
 * against the database chosen in the parent MainPage; it also holds a CSV-to-INSERT routine. The
 * constructor, getFormElements and getButtons render the form from the annotated Data entity, and
 * chengeSchema returns a refreshed table combobox as JSON. Uploaded content arrives in chunks:
 * onJavaAppCallBack hands the newest session file item to importScript, which splits it into
 * statements and runs them under a per-call time and size budget. Instance fields carry progress
 * between those calls (index, counts, leftover partial statement, detected charset), so
 * prepareImportScripts() resets them before a run starts.
 */
package jp.mitenia.sql4g.console;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.data.Column;
import jp.mitenia.data.ITableDef;
import jp.mitenia.data.Row;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.file.common.Attributes;
import jp.mitenia.file.server.AbstractFileItem;
import jp.mitenia.sql.UpdateSQL;
import jp.mitenia.sql4g.SQL4GServlet;
import jp.mitenia.sql4g.Util;
import jp.mitenia.util.StringUtil;
import jp.mitenia.web.ActionPage.DefaultCheckReqest;
import jp.mitenia.web.DefaultDialog;
import jp.mitenia.web.DefaultJNLP;
import jp.mitenia.web.HTML;
import jp.mitenia.web.WebSQLTable;

import org.json.JSONObject;

public class ImportDialog extends BaseDialog<ImportDialog.Data> {

    /**
     * HTML attribute strings placed on the generated inputs; they wire the controls to the client
     * functions radioChange, upload, ls.exec('importRun') and ls.ajax('chengeSchema',
     * ajaxUpdateTableSelect), and the import button starts disabled.
     */
    static final String RADIO_STYLE = "onchange=\"radioChange()\" class=\"i_radio\" id=\"import_type\" style=\"margin-right:5px;vertical-align:middle;margin-top:-3px;\"";
    static final String BUTTON_STYLE_UPLOAD = "id=\"btn_upload\" onclick=\"upload();\" class=\"w_250\"";
    static final String BUTTON_STYLE_IMPORT = "id=\"btn_import\" onclick=\"ls.exec('importRun');\" class=\"w_70\" disabled=\"disabled\"";
    static final String TEXTAREA_STYLE = "id=\"result_text\" cols=80 rows=8";
    static final String COMBOBOX_STYLE_SCHEMA = "onchange=\"ls.ajax('chengeSchema',ajaxUpdateTableSelect)\" class=\"w_200\" id=\"sel_schema\"";
    static final String COMBOBOX_STYLE_TABLE = "class=\"w_200\" id=\"sel_table\"";

    /**
     * Set by importRun to an exception message or an upload prompt, and cleared at the start of
     * each importRun.
     */
    public String errorMessage = "";

    /**
     * Header naming the uploaded file; prepareImportScripts and importCSV place it before the
     * results in resultText.
     */
    private String importFileNameMessage = "";
    private String importFileKey = "";
    public String importFileName ="";
    /**
     * True from startJavaApp until acceptUploadFiles handles a chunk flagged final; checkUpload
     * reports it to the page.
     */
    private boolean isUploading = false;

    /**
     * Single-row form entity; each ColumnDef annotation supplies the caption, editor type, inline
     * style and options that HTML.toDefaultInputEditor uses to render the field. fileText has no
     * editor and holds the raw content read by importCSV.
     */
    public static class Data implements Serializable {
        @ITableDef.ColumnDef(caption="インポートタイプ", defaultInputEditor=Column.InputType.RADIO, defaultInputStyle = RADIO_STYLE, optionType = CodeSql4g.ImportType.class, defaultValue=CodeSql4g.ImportType.SCRIPT)
        public String importType = null;
        @ITableDef.ColumnDef(caption="ファイルをアップロード（ Java Web Start ）", defaultInputEditor=Column.InputType.BUTTON, defaultInputStyle = BUTTON_STYLE_UPLOAD, defaultValue="ファイルをアップロード（ Java Web Start ）")
        public String btnUpload = null;
        @ITableDef.ColumnDef(caption="スキーマ", defaultInputEditor=Column.InputType.COMBOBOX, defaultInputStyle = COMBOBOX_STYLE_SCHEMA, optionType = CodeSql4g.SchemaInfo.class)
        public String schemaSelect = null;
        @ITableDef.ColumnDef(caption="テーブル", defaultInputEditor=Column.InputType.COMBOBOX, defaultInputStyle = COMBOBOX_STYLE_TABLE, optionType = CodeSql4g.TableInfo.class)
        public String tableSelect = null;
        @ITableDef.ColumnDef(caption="実行", defaultInputEditor=Column.InputType.BUTTON, defaultInputStyle = BUTTON_STYLE_IMPORT, defaultValue="実行")
        public String btnImport = null;
        @ITableDef.ColumnDef(caption="実行内容", defaultInputEditor=Column.InputType.TEXTAREA, defaultInputStyle = TEXTAREA_STYLE)
        public String resultText = null;
        @ITableDef.ColumnDef(caption="ファイルの内容")
        public String fileText = null;
    }

    /**
     * Picks the dialog template under the request's template root when one is set, otherwise the
     * relative default path. It then loads client data and forces SCRIPT as the starting import
     * type, with an empty read-only result area.
     */
    public ImportDialog(HttpServletRequest request, HttpServletResponse response) throws DataException {
        super(request, response, new Data[0]);
        String templateRoot = (String)request.getAttribute(SQL4GServlet.RA_TEMPALTE_ROOT);
        if (templateRoot != null && !templateRoot.equals("")) {
            this.setTemplateName(templateRoot + "/sql4gadmin/ImportDialog.html");
        } else {
            this.setTemplateName("sql4gadmin/ImportDialog.html");
        }
        this.setButtons(new DefaultDialog.Button[] {DefaultDialog.Button.CLOSE});

        acceptCleintData();

        // 初期化
        getDataTable().entity.importType = CodeSql4g.ImportType.SCRIPT;
        getDataTable().entity.resultText = "";
        getDataTable().getColumn("resultText").setReadOnly(true);

        setTitle("インポート");
    }

    /**
     * Builds the form body as one HTML string in display order: import type, upload button with
     * the current file name, database name, schema and table comboboxes, and the result area.
     * Every editor is named through toRequestParameterName(0, ...), so request values map back to
     * row 0 of the data table.
     */
    protected String getFormElements() throws Exception {

        String elements = "";

        // インポートタイプ
        elements += "<div class=\"sub_main_box_d1\">";
        Column c = getDataTable().getColumn("importType");
        String name = getDataTable().toRequestParameterName(0, c.getName());
        String value = HTML.escape(getDataTable().entity.importType);
        elements += HTML.toDefaultInputEditor(c, name, value) + "</div>";

        // ファイルアップロード
        elements += "<div class=\"sub_main_box_d2\">";
        c = getDataTable().getColumn("btnUpload");
        name = getDataTable().toRequestParameterName(0, c.getName());
        value = HTML.escape(getDataTable().entity.btnUpload);
        elements += HTML.toDefaultInputEditor(c, name, value) + "<span id=\"upload_file_name\" style=\"padding-left:5px;\">" + HTML.escape(importFileName) + "</span><br /></div>";

        //-- データベース
        MainPage mainPage = (MainPage)parentPage;
        // The database name comes from the parent page cast to MainPage; a null or empty name
        // prints as an empty label.
        String selectedDatabaseName = mainPage.getSelectedDatabaseName();
        if (StringUtil.isNullString(selectedDatabaseName)) {
            selectedDatabaseName = "";
        }
        elements += "<div class=\"sub_main_box_d2\"><span>データベース ： " + selectedDatabaseName + "</span></div>";

        //-- スキーマ
        if (getDataTable().entity.importType.equals(CodeSql4g.ImportType.SCRIPT)) {
            getDataTable().entity.schemaSelect = "";
            getDataTable().getColumn("schemaSelect").setReadOnly(true);
        } else {
            getDataTable().getColumn("schemaSelect").setReadOnly(false);
        }
        elements += "<div class=\"sub_main_box_d2\">";
        c = getDataTable().getColumn("schemaSelect");
        name = getDataTable().toRequestParameterName(0, c.getName());
        value = HTML.escape(getDataTable().entity.schemaSelect);
        // The schema options come from CodeSql4g.SchemaInfo, which receives the parent page
        // through this request attribute.
        getRequest().setAttribute(CodeSql4g.RA_MAIN_PAGE, getParentPage());
        elements += "<span>" + c.getCaption() + " ： </span>";
        elements += HTML.toDefaultInputEditor(c, name, value, getRequest()) + "</div>";

        //-- テーブル
        if (getDataTable().entity.importType.equals(CodeSql4g.ImportType.SCRIPT)) {
            getDataTable().entity.tableSelect = "";
            getDataTable().getColumn("tableSelect").setReadOnly(true);
        } else {
            getDataTable().getColumn("tableSelect").setReadOnly(false);
        }
        elements += "<div class=\"sub_main_box_d2\" id=\"table_select\">";
        c = getDataTable().getColumn("tableSelect");
        name = getDataTable().toRequestParameterName(0, c.getName());
        value = HTML.escape(getDataTable().entity.tableSelect);
        getRequest().setAttribute(CodeSql4g.RA_MAIN_PAGE, getParentPage());
        // The table options depend on the chosen schema, passed the same way; in SCRIPT mode the
        // schema was already cleared to an empty string above.
        getRequest().setAttribute(CodeSql4g.RA_SCHEMA_SELECT, getDataTable().entity.schemaSelect);
        elements += "<span>" + c.getCaption() + " ： </span>";
        elements += HTML.toDefaultInputEditor(c, name, value, getRequest()) + "</div>";

        // 実行内容
        elements += "<div class=\"sub_main_box_d3\" id=\"resultText\">" + getDataTable().entity.resultText + "</div>";

        return elements;
    }

    /**
     * Places the import button before the base dialog buttons; a rendering error is printed and
     * swallowed so the base buttons still appear.
     */
    @Override
    protected String getButtons() {
        String elements = "";
        try {
            // インポートボタン
            Column c = getDataTable().getColumn("btnImport");
            String name = getDataTable().toRequestParameterName(0, c.getName());
            String value = HTML.escape(getDataTable().entity.btnImport);
            elements += HTML.toDefaultInputEditor(c, name, value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        elements += super.getButtons();
        return elements;
    }

    /**
     * Rebuilds only the table combobox for the current schema and returns it under the key
     * table_select, which the schema combobox's ajaxUpdateTableSelect callback receives.
     * tableSelect is reset first so no table from the previous schema stays selected.
     */
    private JSONObject getTableSelectJSON() throws Exception {

        JSONObject json = new JSONObject();

        String table_select = "";

        getDataTable().entity.tableSelect = "";
        if (getDataTable().entity.importType.equals(CodeSql4g.ImportType.SCRIPT)) {
            getDataTable().getColumn("tableSelect").setReadOnly(true);
        } else {
            getDataTable().getColumn("tableSelect").setReadOnly(false);
        }

        //-- テーブル
        Column c = getDataTable().getColumn("tableSelect");
        String name = getDataTable().toRequestParameterName(0, c.getName());
        String value = HTML.escape(getDataTable().entity.tableSelect);
        getRequest().setAttribute(CodeSql4g.RA_MAIN_PAGE, getParentPage());
        getRequest().setAttribute(CodeSql4g.RA_SCHEMA_SELECT, getDataTable().entity.schemaSelect);
        table_select += "<span>" + c.getCaption() + " ： </span>";
        table_select += HTML.toDefaultInputEditor(c, name, value, getRequest()) + "";

        json.put("table_select", table_select);

        return json;
    }

    /**
     * Handler of the import button. It reads the form, requires a non-empty importFileKey, and for
     * SCRIPT only arms the client-side polling loop. The finally block re-renders the dialog on
     * every path, including the early return and failures, so errorMessage is shown.
     */
    public void importRun() throws Exception {
        errorMessage = "";
        try {
            getDataTable().checkRequest(request);
            if (this.importFileKey.equals("")) {
                errorMessage = "Please Upload File !";
                return;
            }

            getDataTable().entity.fileText = "";
            importFileNameMessage = "Import File Name --> " + HTML.escape(importFileName) + "<br />--------------------------";
            if (getDataTable().entity.importType.equals(CodeSql4g.ImportType.CSV)) {
                // CSV形式はここでは実行しない
            } else if (getDataTable().entity.importType.equals(CodeSql4g.ImportType.SCRIPT)) {
                prepareImportScripts();
            }
        } catch (Exception ex) {
            errorMessage = ex.getMessage();
            return;
        } finally {
            this.show();
        }
    }

    /**
     * Wraps an uploaded item with a charset guessed from its bytes; any guess not starting with
     * UTF is replaced by MS932, the same rule importScript applies.
     */
    public class ScriptContents implements Serializable {
        private AbstractFileItem item = null;
        private String charset = "";

        public ScriptContents(AbstractFileItem item) {
            this.item = item;
            this.charset = StringUtil.getCharset(this.item.get());
            if (!this.charset.startsWith("UTF")) {
                this.charset = "MS932";
            }
        }
    }

    /**
     * Inserts each CSV record of fileText into the chosen schema.table in one transaction. A
     * failed record is logged and counted while the rest continue; successful inserts commit
     * together, and everything rolls back if setup or commit fails.
     */
    private void importCSV() throws Exception {

        String outputMessage = "";
        int okCount = 0;
        int ngCount = 0;

        getDataTable().entity.resultText = "";
        long start = System.currentTimeMillis();
        Connection conn = getConnection();
        try {
            //-- データ読込と出力
            WebSQLTable<Row> tableResult = new WebSQLTable<Row>(new Row[0]);
            tableResult.setConnection(conn);
            String schemaName = getDataTable().entity.schemaSelect;
            String tableName = getDataTable().entity.tableSelect;
            // The condition is never true, so the query returns no rows and serves only to obtain
            // the table's column list and types.
            String sql = "SELECT * FROM " + schemaName + "." + tableName + " WHERE NULL IS NOT NULL";
            tableResult.setSQL(sql);
            tableResult.activate(conn);

            //-- プリペアード
            String insertSql = "INSERT INTO " + schemaName + "." + tableName + " VALUES(";

            // Builds one named parameter per column in table order, so fields are matched by
            // position; columns ID and NAME give INSERT INTO s.t VALUES(:ID, :NAME).
            for (int i = 0; i < tableResult.getColumnCount(); i++) {
                if (i != 0) insertSql += ", ";
                insertSql += ":" + tableResult.getColumn(i).getName();
            }
            insertSql += ")";
            UpdateSQL updateSQL = new UpdateSQL();
            updateSQL.setConnection(conn);
            updateSQL.setSQL(insertSql);

            //-- コンテンツ読み込み
            StringTokenizer stLine = new StringTokenizer(StringUtil.deleteCR(getDataTable().entity.fileText), LINE_SEPARATOR, true);
            // Delimiters are returned as tokens, so each newline arrives as its own token and is
            // kept when lines are joined below.
            while (stLine.hasMoreTokens()) {

                String lineData = "------------------------------------------------------------\n";

                try {
                    //ライン
                    String csvLine = stLine.nextToken();
                    // An odd count of double quotes means a quoted field spans a line break, so
                    // following tokens, newlines included, are appended until the quotes balance
                    // or input ends.
                    while (StringUtil.countCharacter('"', csvLine) % 2 != 0 && stLine.hasMoreTokens()) {
                        csvLine += stLine.nextToken();
                    }
                    lineData += csvLine;
                    // Bare newline tokens and empty lines are skipped; continue bypasses okCount,
                    // so they count as neither success nor failure.
                    if (csvLine.equals(LINE_SEPARATOR) || !StringUtil.isNotNullString(csvLine)) {
                        continue;
                    }
                    StringTokenizer stData = new StringTokenizer(csvLine, CSV_DELIMITER, true);
                    //データ
                    for (Column col : tableResult.getColumnArray()) {
                        String csvData = "";
                        // Gathers tokens into one field until a comma appears while the quote
                        // count so far is even, i.e. outside quotes; for a,"b,c",d the second
                        // column gets "b,c". A record with fewer fields leaves later columns as
                        // empty strings.
                        while (stData.hasMoreTokens()) {
                            String token = stData.nextToken();
                            if (token.equals(CSV_DELIMITER) && StringUtil.countCharacter('"', csvData) % 2 == 0) {
                                break;
                            }
                            csvData += token;
                        }
                        //ダブルクォート除去
                        csvData = StringUtil.deleteFirstLastDblQuote(csvData);

                        //２重ダブルクォートを１重に
                        csvData = csvData.replace("\"\"", "\"");

                        // Copies the column's type onto the parameter before the value is set as a
                        // string.
                        updateSQL.getColumn(col.getName()).setType(col.getType());
                        updateSQL.setValueAsString(col.getName(), csvData);
                    }
                    updateSQL.executeUpdate(true, true);

                    okCount++;
                } catch (Exception ex) {
                    // The failing record text and its error go into the report, and the loop moves
                    // on to the next record.
                    outputMessage += lineData + "\n" + ex.getMessage() + "\n";
                    ngCount++;
                }
            }

            conn.commit();

        } catch (Exception x) {
            conn.rollback();
            x.printStackTrace();
            outputMessage += x.getMessage();
        } finally {
            conn.close();
            long end = System.currentTimeMillis();

            outputMessage += "\n";
            // Summary totals; 10 records with 2 failures give 10件中、8件 succeeded and 10件中、2件
            // failed, followed by the elapsed milliseconds.
            outputMessage += (okCount + ngCount) + "件中、" + okCount + "件INSERTに成功しました。\n";
            if (ngCount != 0) {
                outputMessage += (okCount + ngCount) + "件中、" + ngCount + "件INSERTに失敗しました。\n";
            }
            outputMessage += "(" + (end - start) + "ミリ秒)\n";
            getDataTable().entity.resultText += this.importFileNameMessage + outputMessage + "\n";
        }
    }


    private static final String LINE_SEPARATOR = "\n";
    private static final String CSV_DELIMITER = ",";


    /**
     * javascript でのループ呼び出しなのでここの初期化は必ずされることに注意
     * ajax呼び出しが複数同時に動いているとイレギュラーなタイミングで実行される場合があるので
     * ロックが必要かも
     */
    private int importIndex = 0;
    /**
     * Counters accumulated across all chunks of one script run and printed in the final summary.
     */
    private int okCount = 0;
    private int ngCount = 0;
    /**
     * Statements executed from the current chunk; reset whenever a new chunk is decoded.
     */
    private int execCount = 0;
    /**
     * Number of chunks decoded so far, printed as [n] in each progress message.
     */
    private int fileReadCount = 0;
    /**
     * Run start time set by prepareImportScripts and used for the elapsed time in the final
     * summary.
     */
    private long start = 0L;
    /**
     * Last statement of a chunk that lacked its closing semicolon; it is prepended to the next
     * chunk's text so a statement cut at a chunk boundary runs whole.
     */
    private String reservedStatement = "";
    /**
     * Guessed from the first chunk and reused for later ones.
     */
    private String charset = "";
    /**
     * Statements of the chunk being executed; null means the next importScript call must decode a
     * new chunk.
     */
    private ArrayList<String> scripts = null;

    /**
     * Whether the last received chunk was flagged final by the uploader.
     */
    private boolean isFinal = false;


    /**
     * Resets all cross-call state, puts the file header into resultText, and sets a load script so
     * the rendered page starts calling importScript through ajax with ajaxProcessImport1.
     */
    private void prepareImportScripts() throws Exception {

        importIndex = 0;
        okCount = 0;
        ngCount = 0;
        execCount = 0;
        fileReadCount = 0;
        start = System.currentTimeMillis();
        reservedStatement = "";
        charset = "";
        scripts = null;
        isFinal = false;
        getDataTable().entity.resultText = importFileNameMessage;
        this.setLoadscript("ls.ajax('importScript',  ajaxProcessImport1);");

    }

    /**
     * コメント行を除き、ステートメント単位に分割する
     * @param text
     * @return
     */
    private ArrayList<String> prepareImportScripts(String text) throws Exception {

        ArrayList<String> scripts = new ArrayList<String>();
        StringBuffer buff = new StringBuffer();

        //CR除去
        String sqlText = StringUtil.deleteCR(text).trim();


        // Newlines are kept as tokens, so only whole lines starting with -- are dropped while the
        // line breaks around them remain; a -- after code on the same line is kept.
        StringTokenizer stLine = new StringTokenizer(StringUtil.deleteCR(sqlText), LINE_SEPARATOR, true);
        while (stLine.hasMoreTokens()) {
            //ライン
            String line = stLine.nextToken();
            if (line != null && line.trim().startsWith("--")) {
                continue;
            }
            buff.append(line);
        }

        // Splits on semicolons; a piece with an odd number of single quotes ends inside a string
        // literal, so the following pieces are rejoined with the semicolon restored. INSERT INTO t
        // VALUES('a;b'); thus stays one statement.
        StringTokenizer st = new StringTokenizer(buff.toString(), ";", false);

        while (st.hasMoreTokens()) {
            //１ステートメント
            String sql = st.nextToken();
            while (StringUtil.countCharacter('\'', sql) % 2 != 0 && st.hasMoreTokens()) {
                sql += ";" + st.nextToken();
            }
            sql = sql.trim();
            // The semicolon is put back on every statement except a final one the text did not
            // terminate; importScript uses that missing semicolon to detect a statement cut off at
            // the chunk end.
            if (st.hasMoreTokens() || (buff.toString().trim().endsWith(";") && StringUtil.countCharacter('\'', sql) % 2 == 0)) {
                sql += ";";
            }
            // Drops a lone semicolon, as left by whitespace after the last semicolon, e.g. a
            // trailing newline after a;.
            if (sql != null && sql.length() != 1) {
                scripts.add(sql);
            }
        }
        return scripts;
    }




    /**
     * Executes statements of the current chunk until the chunk ends, about one second passes, or
     * more than 512 KB of SQL has run, then commits and writes a progress message. The
     * isExecComplete header tells the caller whether this chunk is finished; unfinished state
     * stays in the fields so the next call resumes at importIndex.
     */
    public void importScript(ImportFileItem item, boolean isFinal, HttpServletResponse response) throws Exception {

logger.debug("");
logger.debug(Util.now() + "importScript [START]");

        // レスポンスメッセージ
        String outputMessage = "";
        // 制限時間
        boolean isLimitExceeded = false;
        // ファイルのステートメント終了
        boolean isFileEnd = false;
        // 制限時間までの時間値
        long timeLimit = System.currentTimeMillis() + 1000L;
        // 制限サイズ
        int sizeLimit = 512 * 1024;
        // 登録済みサイズ
        int putSize = 0;

        //--DB処理
        Connection conn = getConnection();
        try {
            UpdateSQL updateSQL = new UpdateSQL();
            updateSQL.setConnection(conn);

            //最初のスクリプトコンテンツでなければリークされたステートメントがある可能性あり
            if (this.scripts == null) {
                // The charset is guessed only while none is stored, i.e. on the first chunk of a
                // run, and a guess not starting with UTF falls back to MS932.
                if (this.charset.equals("")) {
                    this.charset = StringUtil.getCharset(item.get());
                    if (!this.charset.startsWith("UTF")) {
                        this.charset = "MS932";
                    }
logger.debug(Util.now() + " --> charset : " + this.charset);
                }
                byte[] contents = item.get();
                // The BOM is stripped before decoding, and the partial statement left by the
                // previous chunk is prepended so this chunk's text completes it.
                String contentsStr = new String(StringUtil.trimBOM(contents), this.charset);
logger.debug(Util.now() + " --> reservedStatement [START]");
                this.scripts = prepareImportScripts(this.reservedStatement + contentsStr);
                this.reservedStatement = ""; // <-- 取得し終わったのでクリアしておく
                // A fresh chunk restarts its own index and execution count, while okCount and
                // ngCount keep accumulating.
                this.execCount = 0;
                this.importIndex = 0;
                this.fileReadCount++;

                outputMessage += "<br />";

logger.debug(Util.now() + " --> reservedStatement [END] : size[ " + this.scripts.size() + " ]");
            }
logger.debug(Util.now() + " --> executeUpdate [START]");

            //-- 繰り返し実行
            while (true) {

                if (this.importIndex < this.scripts.size()) {
                    String sql = this.scripts.get(this.importIndex++);
                    try {

                        // importIndex was already advanced, so equality means this is the chunk's
                        // last statement.
                        if (this.importIndex == this.scripts.size()) {
                            isFileEnd = true;
                        }

                        // An unterminated last statement of a non-final chunk is held in
                        // reservedStatement instead of running and is not counted; on the final
                        // chunk it runs as is.
                        if (!isFinal && isFileEnd && !sql.endsWith(";")) {
                            this.reservedStatement = sql;
                        } else {
                            // The size check precedes execution, so the statement that crosses 512
                            // KB still runs and the next one is deferred; stepping importIndex
                            // back makes the next call start with it.
                            if (putSize > sizeLimit) {
                                this.importIndex--;
                                isLimitExceeded = true;
                                break;
                            }
                            this.execCount++;

                            updateSQL.setSQL(sql);
                            updateSQL.executeUpdate(true, true);
                            this.okCount++;
                            // Size is measured as the platform-default byte length of the SQL
                            // text.
                            putSize += sql.getBytes().length;
                        }
                    } catch (Exception x) {
                        // Failures report importIndex, which is the statement's 1-based position
                        // in the chunk, and execution continues with the next statement.
                        outputMessage += "<span style=\"white-space:nowrap;\">ERROR[" + this.importIndex + "] : " + x.getMessage() + "</span><br/>";
                        this.ngCount++;
                    }

                    // The time budget is not checked after the last statement, so finishing a
                    // chunk never reports a limit.
                    if (!isFileEnd && System.currentTimeMillis() > timeLimit) {
logger.debug(Util.now() + " --> [LimitExceeded]");
                        isLimitExceeded = true;
                        break;
                    }
                } else {
                    break;
                }
            }
logger.debug(Util.now() + " --> executeUpdate [END]");



            // Progress line, e.g. [2] 120 / 121 statements Executed. [ pass : 1 ] when one
            // trailing statement was carried to the next chunk.
            outputMessage += "[" + this.fileReadCount + "] " + this.execCount + " / " + this.scripts.size() + (this.reservedStatement.equals("")?"":" [ pass : 1 ]") + " statements Executed.";

logger.debug(Util.now() + " --> response : " + outputMessage);

            try {
                conn.commit();
                // Limit reached: scripts are kept so the next call continues this chunk, and no
                // summary is written even on the final chunk.
                if (isLimitExceeded) {
                    response.setHeader("isExecComplete", "false");
                } else {
                    // Chunk done: clearing scripts makes the next call decode the next uploaded
                    // chunk.
                    if (isFileEnd) {
                        response.setHeader("isExecComplete", "true");
                        this.scripts = null;
                    } else {
                        response.setHeader("isExecComplete", "false");
                    }

                    // The summary is written only once the final chunk finishes without hitting a
                    // limit.
                    if (isFinal) {
                        long end = System.currentTimeMillis();
                        outputMessage += "<br/>";
                        outputMessage += "<br/>";
                        outputMessage += "Import Finish ! (" + (end - this.start) + " msec)<br/>";
                        outputMessage += "--------------------------<br/>";
                        outputMessage += "Result :<br/>";
                        outputMessage += "   [ OK ] -> " + this.okCount + "<br/>";
                        outputMessage += "   [ NG ] -> " + this.ngCount + "<br/>";
                        outputMessage += "--------------------------<br/>";
                        this.scripts = null;
                    }
                }
            } catch (Exception x) {
                x.printStackTrace();
                // A failed commit abandons the chunk by clearing scripts and returns a notice
                // instead of throwing.
                outputMessage += "<br />@@@ データベース登録で重大なエラーが発生した為、処理を中断しました。[ commit ] @@@";
                this.scripts = null;
            }
        } catch (Exception x) {
            try {
                // Errors outside statement execution roll back this call's work and are rethrown
                // to acceptUploadFiles, so nothing is written to the response here.
                conn.rollback();
            } catch (Exception e) {
            }
            throw x;
        } finally {
            try {
                conn.close();
            } catch (Exception x) {
                x.printStackTrace();
                outputMessage += "<br />@@@ データベース登録で重大なエラーが発生した為、処理を中断しました。[ close ] @@@";
                this.scripts = null;
            }
        }

        // The message goes out as UTF-8 bytes only after the connection has been closed.
        OutputStream out = response.getOutputStream();
        out.write(outputMessage.getBytes("UTF-8"));
        out.flush();

logger.debug(Util.now() + "importScript [END]");

    }



    /**
     * Ajax handler for the schema combobox; checkRequest loads the chosen schema into the entity
     * before the table combobox is rebuilt from it.
     */
    public void chengeSchema() throws Exception {
        getDataTable().checkRequest(request);

        writeAjaxResponse(getTableSelectJSON());
    }


    /**
     * アップロード用のjnlpファイルを出力する
     */
    @DefaultCheckReqest(isEnabled = false)
    public void startJavaApp(HashMap<String, ?> args) {

        // Marks an upload in progress and clears the previous file name and key before writing the
        // JNLP, so checkUpload reports the new state; on failure the dialog is shown again.
        String service = (String)args.get("service");
        String jnlpFileName = null;
        try {
            isUploading = true;
            importFileKey = "";
            importFileName = "";
            jnlpFileName = "sql4g_file_upload";
            writeJnlpFile(service, jnlpFileName, "", "", "");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                show();
            } catch (Exception e1) {
                ;
            }
        }
    }

    /**
     * jnlpファイルを作成する
     * @param service
     * @param jnlpFileName
     * @throws Exception
     */
    protected void writeJnlpFile(String service, String jnlpFileName, String targetId, String contentsFileName, String fileStorageId) throws Exception {

        // Only the upload service produces a JNLP; any other value writes nothing.
        if ("upload".equals(service)) {

            String templateRoot = (String)request.getAttribute(SQL4GServlet.RA_TEMPALTE_ROOT);

            DefaultJNLP jnlp = new DefaultJNLP(this);
            if (templateRoot != null && !templateRoot.equals("")) {
                jnlp.templateName = templateRoot + "/" + "common/default.jnlp";
            } else {
                jnlp.templateName = "common/default.jnlp";
            }
            // The launched client class ImportFrame receives uploadTargetId, service and
            // contentsFileName as application parameters.
            jnlp.mainClass = "jp.mitenia.sql4g.console.client.ImportFrame";
            jnlp.title = "SQL4G Database Administrator - インポート";
            jnlp.appParams.put("uploadTargetId", targetId);//ディフォルトアップロード先（今回アップロードが終わった後の処理）
            jnlp.appParams.put("service", service);
            jnlp.jnlpFileName = jnlpFileName + ".jnlp";
            jnlp.appParams.put("contentsFileName", contentsFileName);
            jnlp.write();
        }
    }


    /**
     * Callback from the Web Start client after it sends data; all work is done by
     * acceptUploadFiles.
     */
    public void onJavaAppCallBack(Attributes appParams) {
        acceptUploadFiles();
    }


    /**
     * 実行のポーリング処理
     */
    private void acceptUploadFiles() {

        // The response is reset because importScript writes its own header and body to it.
        response.reset();
        try {

            ImportFileItem item = null;

            List<ImportFileItem> items = (List<ImportFileItem>)getSessionAttribute(ImportFileFilter.RA_IMPORT_FILEITEM);
            if (items != null && items.size() != 0) {
                // Only the newest item in the session list is used, and its params say whether it
                // is the last chunk.
                item = items.get(items.size() - 1);
                this.importFileName = item.getName();
System.out.println("upload: " + item.params.splitSequence);

                this.isFinal = item.params.isFinal;
            }
            this.importScript(item, this.isFinal, response);
            // isUploading stays true until the final chunk has been passed to importScript.
            isUploading = !this.isFinal;

            // The list is removed so the next callback sees only newly uploaded items.
            removeSessionAttribute(ImportFileFilter.RA_IMPORT_FILEITEM);
       } catch (Exception e) {
           e.printStackTrace();
           try {
               // Errors become HTTP 500; if that cannot be sent, a plain message is written
               // instead.
               response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
           } catch (IOException ioe) {
               ioe.printStackTrace();
               try {
                   writeExceptionToResponse("ファイルアップロードに失敗しました。");
               } catch (Exception e2) {
               }
           }

       }
    }

    /**
     * Replaces any partial response with an HTML body and an error header; the stream is closed
     * only when writing fails.
     */
    protected void writeExceptionToResponse(String message) {
        OutputStream out = null;
        response.reset();
        response.setContentType("text/html;charset=UTF-8");
        response.setHeader("error", "error");
        try {
            out = response.getOutputStream();
            out.write(message.getBytes("UTF-8"));
            out.flush();
        } catch (Exception x) {
            try {
                if (out != null) out.close();
            } catch (Exception e) {
            }
        }
    }

    private static final String PARAM_IS_UPLOADING = "isUploading";


    /**
     * アップロード状態をJSONで返す
     * @throws Exception
     */
    public void checkUpload() throws Exception {
        // Status poll reporting whether chunks are still expected and the current file name.
        JSONObject json = new JSONObject();
        json.put("action", "checkUpload");
        json.put(PARAM_IS_UPLOADING, isUploading);
        json.put("importFileName", importFileName);
        writeAjaxResponse(json, false);
    }

    /**
     * アップロード開始の応答を返す
     * @throws Exception
     */
    public void startUpload() throws Exception {
        // Acknowledges the start of an upload using the same action name, checkUpload.
        JSONObject json = new JSONObject();
        json.put("action", "checkUpload");
        writeAjaxResponse(json);
    }

}

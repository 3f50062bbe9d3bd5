/*
 * Serves the main console page of a database administration web app, keeping a session-wide object
 * tree of databases, schemas, table types, tables and columns that browser Ajax calls expand,
 * refresh and edit. The constructor seeds the tree with one unconnected database node per
 * configured name, and connecting later fills a node by reading JDBC metadata into a sorted table
 * that is grouped into tree levels. Handlers answer with Ajax scripts or JSON tree fragments, and
 * the dialog callbacks turn create, connect, startup, shutdown and recovery choices into state
 * changes plus a script for the parent window. The selected tree node is the shared state most
 * handlers use to find their database.
 */
package jp.mitenia.sql4g.console;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.data.Column;
import jp.mitenia.data.Table;
import jp.mitenia.data.TreeModel;
import jp.mitenia.file.server.UploadFilter;
import jp.mitenia.sql.JDBCTableMetaData;
import jp.mitenia.sql.SQLTreeModel;
import jp.mitenia.sql4g.Driver;
import jp.mitenia.sql4g.GAdministrator;
import jp.mitenia.sql4g.GFileObject;
import jp.mitenia.sql4g.GFileSystem;
import jp.mitenia.sql4g.SQL4G;
import jp.mitenia.sql4g.SQL4GServlet;
import jp.mitenia.web.DefaultDialog;
import jp.mitenia.web.HTML;
import jp.mitenia.web.IDialogClient;
import jp.mitenia.web.WebTreeModel;

import org.h2.tools.Recover;
import org.h2.util.IOUtils;
import org.json.JSONObject;

/**
 * Page controller for the console, also acting as the dialog client that prepares data for dialogs
 * and turns their results into browser scripts.
 */
public class MainPage extends BasePage implements IDialogClient {

    private static final long serialVersionUID = 6001392575954764224L;

    /**
     * ダイアログ実行でリカバリーファイルを返してこのアプリが終了したことを表す.
     */
    public boolean isRecoveryExit = false;

    public String selfClassName = getClass().getName();

    /**
     * Sessionでの処理情報（ユーザID，パスワード，Last Access）
     */
    public SQL4GServlet.SessionUserInfo sessionUserInfo = null;

    /**
     * Each entry is a map with "title", "link" and "id" keys, filled in fixed order by
     * setMenuInfo.
     */
    public ArrayList<HashMap<String, String>> menuInfo = new ArrayList<HashMap<String, String>>();

    public int menuInfoIndex = 0;

    /**
     * Titles are added in the constructor in display order, so the default initialTabIndex of 0
     * points at "Top".
     */
    public ArrayList<String> tabTitleList = new ArrayList<String>();

    public int initialTabIndex = 0;

    public MainPage(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        super(request, response);

        // Marks this session as one the upload filter will accept uploads for, which the import
        // dialog depends on.
        setSessionAttribute(UploadFilter.SA_ACCEPTABLE_UPLOAD, new Boolean(true));

        this.setUseAjax(true);

        // Takes the user info the servlet stored under the class name as key; stays null if no
        // such attribute exists.
        this.sessionUserInfo = (SQL4GServlet.SessionUserInfo) getSessionAttribute(
                SQL4GServlet.SessionUserInfo.class.getName());

        tabTitleList.add("Top");
        tabTitleList.add("SQL Window");
        tabTitleList.add("Table Viewer");
        tabTitleList.add("SQL Grammar");
        tabTitleList.add("Log Viewer");

        // objectTree is already built here because field initializers run after super() and before
        // the rest of the constructor body.
        objectTree.setUseExpandAction(true);
        objectTree.setOnSelectionCompleteAjaxHandlerName("ajaxOnSelectionTreeNode");
        objectTree.setOnSelectionMethodName("selectNode");

        /* ツリーオブジェクトはセッションワイドに保持する
         * キー:{クラス名+"."+オブジェクト名}
         */
        objectTree.setKey(getClass().getName() + ".objectTree");
        objectTree.setRootName("SQL4G");
        objectTree.getRoot().tag = NODE_ROOT;

        SQL4GServlet.DatabaseMap databaseMap = getDatabaseMap();

        for (String dbName : databaseMap.keySet()) {

            // Nodes are created unconnected with no children, so objectTree_onExpand can tell the
            // client that a database still needs connecting.
            DatabaseNode node = new DatabaseNode(dbName);
            node.tag = NODE_DB;
            objectTree.getRoot().addChild(node);
        }

        // Sorting by name keeps database nodes in alphabetical order, the same order
        // refreshDatabaseList restores after adding new names.
        Collections.sort(objectTree.getRoot().getChildren(), new CompareNode());
        objectTree.getRoot().expand();

        setMenuInfo(request);
    }

    /**
     * ユーザ固有のメニューを返す
     * @param request HttpServletRequest
     * @throws Exception 例外
     */
    private void setMenuInfo(HttpServletRequest request) throws Exception {

        HashMap<String, String> item;

        item = new HashMap<String, String>();
        item.put("title", "SQL4G Database Administrator");
        item.put("link", "javascript:refreshTree();");
        item.put("id", "");
        menuInfo.add(item);

        item = new HashMap<String, String>();
        item.put("title", "Sample Vendor Web Site");
        item.put("link", "http://www.vendor.example/sql4g/index.html");
        item.put("id", "");
        menuInfo.add(item);

    }

    /**
     * Tree model bound back to this page so its request check can read the selected database;
     * every handler below reads or changes this shared tree.
     */
    public MainTreeModel objectTree = new MainTreeModel(this);

    /**
     * Tag values stored on each node's tag field; getTypedNode and selectNode compare against them
     * to find a node's level in the tree.
     */
    public static final int NODE_ROOT         = 0;
    public static final int NODE_DB           = 1;
    public static final int NODE_SCHEMA       = 2;
    public static final int NODE_TABLE_TYPE   = 3;
    public static final int NODE_TABLE        = 4;
    public static final int NODE_COLUMN       = 5;

    public String nodeName = "新規ツリーノード";
    public String pathString;

    /**
     * ツリーノード選択時にカレントのツリーノード情報をテーブル情報模セットする.
     * @throws Exception 例外
     */
    public void selectNode() throws Exception {

        TreeModel.Node node = objectTree.getSelectedNode();
        if (node != null) {
            nodeName = node.getName();
            // The path joins ancestor names with "." and so includes the root name, for example
            // "SQL4G.mydb.PUBLIC.TABLE.ORDERS".
            pathString = node.getPath(".");
        }
        if (node != null && node.tag == NODE_TABLE) {

            /* テーブルノード選択時
             */
            String tableItems = createDBTableInfomation(node);
            // Database and schema come from the ancestors of the current selection, so this branch
            // relies on the table sitting under a schema node inside a database node.
            String databaseName = getDatabaseNode().getName();
            String schemaName = getTypedNode(NODE_SCHEMA).getName();
            String tableName = node.getName();

            writeAjaxResponse(
"function(){" +
"Element.Methods.update('columnGridTitle', '" + databaseName + "." + schemaName + "." + tableName + "');" +
"Element.Methods.update('columnGridBody', '" + tableItems + "');" +
"columnGrid.adjust();" +
"if(_tableViewerLoad) _tableViewerLoad('" + databaseName + "','" + schemaName + "','" + tableName + "');" +
"}");
        } else {
            writeAjaxResponse();
        }
    }

    /**
     * テーブル情報の表示部分コンツを作成する.
     * @param node テーブルノード
     * @return コンテンツ
     * @throws Exception 例外
     */
    private String createDBTableInfomation(TreeModel.Node node) throws Exception {

        String databaseName = getDatabaseNode().getName();
        String schemaName = getTypedNode(NODE_SCHEMA).getName();
        String tableName = node.getName();

        StringBuffer buff = new StringBuffer();

        Connection conn = getConnection(databaseName);

        try {

            DatabaseMetaData meta = conn.getMetaData();

            // The database name is passed as the catalog argument and the null column pattern asks
            // for every column of the table.
            ResultSet rset = meta.getColumns(databaseName, schemaName, tableName, null);
            int i = 0;
            while (rset.next()) {
                buff.append("<tr>");

                buff.append("<th>").append(++i).append("</th>");

                buff.append("<td>");
                buff.append(rset.getString(JDBCTableMetaData.COL_COLUMN_NAME));
                buff.append("</td>");

                buff.append("<td>");
                int sqlType = rset.getInt(JDBCTableMetaData.COL_DATA_TYPE);
                // The SQL type code is mapped to a Java class and back to an SQL type name, so the
                // grid shows normalized type names rather than the driver's own ones.
                Class javaType = Column.mapToJava(sqlType);
                buff.append(Column.mapToSQLString(javaType));
                buff.append("</td>");

                buff.append("<td>");
                buff.append(rset.getString(JDBCTableMetaData.COL_COLUMN_SIZE));
                buff.append("</td>");

                buff.append("<td>");
                buff.append(rset.getString(JDBCTableMetaData.COL_DECIMAL_DIGITS));
                buff.append("</td>");

                buff.append("<td>");
                int nullable = rset.getInt(JDBCTableMetaData.COL_NULLABLE);
                String sNullable;
                // Only the two definite states get their own text: NOT NULL, or blank for
                // nullable; any other value, such as the unknown constant, prints UNKNOWN.
                switch (nullable) {
                case DatabaseMetaData.columnNoNulls: sNullable = "NOT NULL"; break;
                case DatabaseMetaData.columnNullable: sNullable = ""; break;
                default: sNullable = "UNKNOWN"; break;
                }
                buff.append(sNullable);
                buff.append("</td>");

                buff.append("</tr>");
            }
        } finally {
            try { conn.close(); } catch (Exception ignored) {}
        }
        return buff.toString();
    }

    /**
     * Sends the client a JSON object with the node's id and rendered HTML so only that subtree is
     * redrawn; selectNodeId is included only when a node should be selected afterwards.
     */
    private void wrtieTree(TreeModel.Node node, Long selectNodeId) throws Exception {

        JSONObject json = new JSONObject();
        json.put("nodeId", objectTree.getNodeId(node));
        json.put("nodeHTML", objectTree.getNodeHTML(node));
        if (selectNodeId != null) {
            json.put("selectNodeId", selectNodeId);
        }
        writeAjaxResponse(json);
    }

    /**
     * Creates a fresh database node and fills it with the schema, table type and table levels read
     * from the given connection.
     */
    private DatabaseNode appendDatabaseNode(Connection conn, String databaseName) throws Exception {

        DatabaseNode databaseNode = new DatabaseNode(databaseName);
        appendDatabaseObjects(conn, databaseNode);
        return databaseNode;
    }

    /**
     * Reads every table of the database from JDBC metadata, sorts the rows, and builds schema,
     * type and table nodes under databaseNode; the caller owns the connection and closes it.
     */
    private void appendDatabaseObjects(
            Connection conn, DatabaseNode databaseNode) throws Exception {

        databaseNode.tag = NODE_DB;

        DatabaseMetaData meta = conn.getMetaData();

        ResultSet rset = meta.getTables(databaseNode.getName(), null, null, null);

        // Rows are gathered into a Table first so they can be sorted on several keys before the
        // tree is built.
        Table<Tables> tableList = new Table<Tables>(new Tables[0]);
        while (rset.next()) {
            Tables entity = new Tables();
            entity.catalog = rset.getString(JDBCTableMetaData.TABLE_CATALOG);
            entity.schema = rset.getString(JDBCTableMetaData.TABLE_SCHEMA);
            entity.type = rset.getString(JDBCTableMetaData.TABLE_TYPE);
            entity.name = rset.getString(JDBCTableMetaData.TABLE_NAME);
            // Nulls are replaced with empty strings so the sort keys and the name comparisons
            // below always see strings.
            if (entity.catalog == null) {
                entity.catalog = "";
            }
            if (entity.schema == null) {
                entity.schema = "";
            }
            if (entity.type == null) {
                entity.type = "";
            }
            if (entity.name == null) {
                entity.name = "";
            }
            tableList.appendRow(entity);
        }
        // Sorting by catalog, schema, type and name makes each schema and each type group
        // contiguous, which the single pass below needs to open one node per group.
        tableList.sortRows(new Table.SortKey[] {
            new Table.SortKey("catalog"),
            new Table.SortKey("schema"),
            new Table.SortKey("type"),
            new Table.SortKey("name") });

        /* 表型リスト情報からノードを生成する.
         * 本製品はCATALOGが空白のため、１ノード扱いとする.
         * また複数スキーマが存在する場合CATALOG/SCHEMA/TABLE_TYPE/TABLE_LISTに対応した
         * TREEノードに変換する。
         */

        DatabaseNode nodeCatalog = new DatabaseNode("");
        // Starting with a dummy catalog node that is never databaseNode forces the first row into
        // the first branch, which sets up the first schema and type nodes.
        TreeModel.Node nodeSchema = new TreeModel.Node("");
        TreeModel.Node nodeType = new TreeModel.Node("");
        TreeModel.Leaf<String> nodeTable = null;
        // Example with rows (PUBLIC, TABLE, A), (PUBLIC, TABLE, B), (PUBLIC, VIEW, V), (S2, TABLE,
        // C): A opens PUBLIC and TABLE, B joins TABLE, V opens VIEW under PUBLIC, and C opens S2
        // with a new TABLE node.
        for (Tables table : tableList.visibleEntities()) {
            if (nodeCatalog != databaseNode) {
                nodeCatalog = databaseNode;

                nodeSchema = new TreeModel.Node(table.schema);
                nodeSchema.tag = NODE_SCHEMA;

                nodeType = new TreeModel.Node(table.type);
                nodeType.tag = NODE_TABLE_TYPE;

                objectTree.getRoot().addChild(nodeCatalog);
                nodeCatalog.addChild(nodeSchema);
                nodeSchema.addChild(nodeType);

            } else if (!nodeSchema.getName().equals(table.schema)) {

                nodeSchema = new TreeModel.Node(table.schema);
                nodeSchema.tag = NODE_SCHEMA;

                nodeType = new TreeModel.Node(table.type);
                nodeType.tag = NODE_TABLE_TYPE;

                nodeCatalog.addChild(nodeSchema);
                nodeSchema.addChild(nodeType);

            } else if (!nodeType.getName().equals(table.type)) {

                nodeType = new TreeModel.Node(table.type);
                nodeType.tag = NODE_TABLE_TYPE;

                nodeSchema.addChild(nodeType);
            }

            // Tables are leaves, so doAppendNode on a table adds its sibling under the type node
            // instead of under the table.
            nodeTable = new TreeModel.Leaf(table.name);
            nodeTable.tag = NODE_TABLE;

            nodeType.addChild(nodeTable);
        }

        objectTree.getRoot().expand();
    }

    /**
     * TREE EXPAND
     *
     * @param args Event Args
     * @throws Exception 例外
     */
    public void objectTree_onExpand(HashMap args) throws Exception {

        try {
            Long nodeId = Long.parseLong(args.get("nodeId").toString());
            if (objectTree.getNodeById(nodeId) instanceof DatabaseNode) {
                DatabaseNode node = (DatabaseNode) objectTree.getNodeById(nodeId);
                // Selecting the database here lets the connect dialog, opened next, find it
                // through getDatabaseNode().
                objectTree.setSelectedNode(node);
                /* ＤＢ子供ノード再取得
                 */
                if (node.getChildren().size() == 0) {
                    writeAjaxResponse(nodeId.toString());
                    return;
                }
            }
        } catch (Exception ignored) {}

        writeAjaxResponse("");
    }

    /**
     * TREE COLLAPSE
     *
     * @param args HashMap args
     * @throws Exception 例外
     */
    public void objectTree_onCollapse(HashMap<String, Object> args)
            throws Exception {
        writeAjaxResponse("");
    }

    /**
     * TREE再描画（TREEのDB下位ノードを変更したとき）
     * @param args HashMap<String, ?>
     * @throws Exception 例外
     */
    public void refreshTree(HashMap<String, ?> args) throws Exception {

        Object nodeId = args.get("nodeId");

        try {
            Long id = Long.parseLong(nodeId.toString());

            wrtieTree(objectTree.getNodeById(id).getParent(), id);
        } catch (Exception x) {
            wrtieTree(objectTree.getRoot(), null);
        }
    }

    /**
     * TREEの全DB情報を再取得する.
     * @param args HashMap<String, ?>
     * @throws Exception 例外
     */
    public void refreshDatabaseList(HashMap<String, ?> args) throws Exception {

        SQL4GServlet.DatabaseMap databaseMap = getDatabaseMap();

        databaseMap.findAll();

        /*
         * 1. リストのＤＢを取得する.
         * 2. TreeのＤＢノードと対比する.
         * 3. 存在しないものはＤＢノードとして生成する.(クリックしないと接続しない)
         * 4. 存在するものは静的情報を更新する.
         */
        for (String databaseName : databaseMap.keySet()) {
            boolean found = false;
            // Only direct children of the root are compared, and the inner loop stops at the first
            // name match.
            for (TreeModel.Node db : objectTree.getRoot().getChildren()) {
                if (db.getName().equals(databaseName)) {

                    found = true;

                    // Databases without stored connection info keep their current node untouched,
                    // so they stay unconnected until the user connects.
                    if (getConnectionInfoMap().containsKey(databaseName)) {

                        DatabaseNode databaseNode = getDatabaseNode(databaseName);

                        Connection conn = null;
                        try {
                            conn = getConnection(databaseName);
                            // Old children are cleared before the reload; otherwise
                            // appendDatabaseObjects would add a second set of schema nodes.
                            databaseNode.clearChildren();
                            appendDatabaseObjects(conn, databaseNode);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The error is rethrown after logging, so one failing database ends
                            // the whole refresh before the tree is redrawn.
                            throw e;
                        } finally {
                            try { conn.close(); } catch (Exception ignored) {}
                        }

                        databaseNode.expand();

                        for (TreeModel.Node node : databaseNode.getChildren()) {
                            node.expand();
                        }
                    }
                    break;
                }
            }
            if (!found) {
                DatabaseNode node = new DatabaseNode(databaseName);
                objectTree.getRoot().addChild(node);
            }
        }
        Collections.sort(objectTree.getRoot().getChildren(), new CompareNode());

        wrtieTree(objectTree.getRoot(), null);
    }

    /**
     * 指定DBを切断する.
     * TREEの対象DBノードの子供を削除し、再描画する.
     * @param args HashMap<String, ?>
     * @throws Exception 例外
     */
    public void disconnectDatabase(HashMap<String, ?> args) throws Exception {

        DatabaseNode node = getDatabaseNode();

        node.clearChildren();
        node.collapse();

        wrtieTree(node, null);
    }

    /**
     * リカバリーファイルを出力する.
     * @param args HashMap<String, ?>
     * @throws Exception 例外
     */
    public void recovery(HashMap<String, ?> args) throws Exception {

        XPrintWriter pw = new XPrintWriter(getResponse().getWriter());

        if (args.containsKey("startRecovery")) {
            String databaseName = "";
            try {
                databaseName = args.get("databaseName").toString();
                // The download file name is built from the database name, for example "mydb" gives
                // RECOVER_mydb.sql.
                String fileName = "RECOVER_" + databaseName + ".sql" ;
                getResponse().setContentType("application/octet-stream;charset=Windows-31J");
                getResponse().setHeader("Content-Disposition", "attachment; filename=" + fileName);
                // Recover はデータストア上のデータベースファイルの横に <dir>.h2.sql を書く
                String dir = Driver.START_SQL4G_NAME + databaseName;
                try {
                    // Opening is tried so the database's files are available; an SQL error is
                    // ignored because recovery only needs to read the files.
                    SQL4G.open(Driver.getURL(databaseName));
                } catch (SQLException x) {
                    // ファイルは読める
                }
                // Recover は開いているデータベースのファイルオブジェクトを読むので、位置を元に戻す
                HashMap<GFileObject, Long> positions = new HashMap<GFileObject, Long>();
                for (GFileObject f : GFileSystem.getInstance(null, dir).getFiles(dir)) {
                    positions.put(f, f.getFilePointer());
                }
                Recover.execute(dir, null);
                for (Map.Entry<GFileObject, Long> p : positions.entrySet()) {
                    p.getKey().seek(p.getValue());
                }
                // The script is read whole (a limit of -1 means no limit), copied into the
                // response and then deleted, so no recovery file stays in the data store.
                pw.print(IOUtils.readStringAndClose(IOUtils.getReader(IOUtils.openFileInputStream(dir + ".h2.sql")), -1));
                IOUtils.delete(dir + ".h2.sql");
            } catch (Exception x) {
                x.printStackTrace(pw);
                x.printStackTrace();
            }
        }
        pw.flush();
        pw.close();
        isRecoveryExit = true;
    }

    /**
     * Writer for the recovery download that echoes every println(String) line to standard output
     * and flushes after each one so output reaches the client while it is written.
     */
    class XPrintWriter extends PrintWriter {
        public XPrintWriter(Writer out) {
            super(out);
        }
        @Override
        public void println() {
            super.println();
        }
        @Override
        public void println(String x) {
            System.out.println(x);
            super.println(x);
            super.flush();
        }
    }

    /**
     * 選択したノードに自身を追加する
     * @throws Exception 例外
     */
    public void appendNode() throws Exception {

         nodeName = getRequest().getParameter("nodeName");
        TreeModel.Node node = objectTree.getSelectedNode();
        if (node == null) {
            writeAjaxExceptionResponse("挿入するノードを指定してください");
        } else {
            doAppendNode(node, nodeName);
            wrtieTree(node, node.getId());
        }
    }

    /**
     * 選択したノードに自身を追加する
     * @return TreeModel.Node
     */
    private TreeModel.Node doAppendNode(TreeModel.Node parent, String nodeName) {

        if (parent instanceof TreeModel.Leaf) {
            parent = parent.getParent();
        }

        String newName = nodeName;
        int i = 0;
        while (parent.existsChildName(newName)) {
            newName = nodeName + (++i);
        }
        TreeModel.Node newChild = new TreeModel.Leaf(newName);
        parent.addChild(newChild);

        objectTree.setSelectedNode(newChild);

        return newChild;
    }

    /**
     * 選択したノードを削除する
     * @throws Exception 例外
     */
    public void deleteNode() throws Exception {

        TreeModel.Node node = objectTree.getSelectedNode();
        if (node == null) {
            writeAjaxExceptionResponse("削除するノードを指定してください");
        } else {
            node.getParent().removeChild(node);
            wrtieTree(node.getParent(), null);
        }
    }

    /**
     * 選択したノードの名前を変更する
     * @throws Exception 例外
     */
    public void renameNode() throws Exception {

        nodeName = getRequest().getParameter("nodeName");
        TreeModel.Node node = objectTree.getSelectedNode();
        if (node == null) {
            writeAjaxExceptionResponse("変更するノードを指定してください");
        } else {
            node.setName(nodeName);
            objectTree.setSelectedNode(node);

            wrtieTree(node, node.getId());
        }
    }

    /**
     * Applies the result of a closed dialog and returns the script the parent window runs next; an
     * empty string means nothing more to do, and only the OK button changes any state for the
     * database info dialog.
     */
    public String evaluateDialogResult(
            DefaultDialog<?> dialog, DefaultDialog.Button button, Serializable data)
                    throws Confirm, Error {

        String resultScript = "";

        if (dialog instanceof DatabaseInfoDialog) {

            DatabaseInfoDialog infoDlg = (DatabaseInfoDialog) dialog;
            DatabaseInfoDialog.Data d = (DatabaseInfoDialog.Data) data;

            switch (infoDlg.mode) {
            case CREATE:
                if (DefaultDialog.Button.OK.equals(button)) {
                    /* コンソールで定義を行う
                     */
                    if (getDatabaseMap().containsKey(d.databaseName)) {
                        throw new Error(
                                "データベース名[" + d.databaseName + "]は使われています.");
                    }

                    try {
                        GAdministrator admin =
                            new GAdministrator(
                                    d.databaseName, d.userId, d.password, true);

                        /* 情報管理領域にノード新規作成データを記録
                         */
                        getAdminMap().put(d.databaseName, admin);
                        getDatabaseMap().put(
                                d.databaseName, admin.getPersistenceObject());
                        SQL4GServlet.ConnectInfo ci = new SQL4GServlet.ConnectInfo();
                        ci.databaseName = d.databaseName;
                        ci.userId = d.userId;
                        ci.password = d.password;
                        getConnectionInfoMap().put(d.databaseName, ci);

                        DatabaseNode databaseNode = appendDatabaseNode(
                                admin.getConnection(), d.databaseName);

                        objectTree.getNodeId(objectTree.getRoot());
                        // The tree is refreshed in the client only after the user confirms the
                        // info message, using the new node's id.
                        resultScript =
                            "var callback = function(){parent.refreshTree("
                                + databaseNode.getId() + ");};" +
                            "parent.msg.info('データベース名["
                                + d.databaseName + "]を作成しました.',{confirmTrue:callback});";

                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new Error("エラーが発生しました[" + e.getLocalizedMessage() + "]");
                    }
                }
                break;

            case CONNECT:

                if (DefaultDialog.Button.OK.equals(button)) {
                    DatabaseNode databaseNode = getDatabaseNode();
                    // The dialog must describe the database of the current selection; a mismatch
                    // is treated as an internal error rather than a user error.
                    if (!databaseNode.getName().equals(d.databaseName)) {
                        throw new RuntimeException(
                                getClass().getName() + ",internal error, node:"
                                + databaseNode.getName() + ", name:" + d.databaseName);
                    }

                    Connection conn = null;
                    try {
                        conn = getConnection(d.databaseName, d.userId, d.password);
                        databaseNode.clearChildren();
                        appendDatabaseObjects(conn, databaseNode);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The driver message is HTML-escaped because it is shown in the browser.
                        throw new Error(HTML.escape(e.getLocalizedMessage(), false, true));
                    } finally {
                        try { conn.close(); } catch (Exception ignored) {}
                    }

                    databaseNode.expand();

                    for (TreeModel.Node node : databaseNode.getChildren()) {
                        node.expand();
                    }
                    resultScript = "parent.refreshTree(" + databaseNode.getId() + ");";
                }
                break;

            case STARTUP:

                if (DefaultDialog.Button.OK.equals(button)) {
                    // The attempt is made up to four times: retries 0, 1 and 2 each sleep 500 ms
                    // and try again, so a fourth failure throws after about 1.5 seconds of
                    // waiting.
                    int retry = 0;
                    int interval = 500;
                    while (true) {
                        try {
                            DatabaseNode databaseNode = getDatabaseNode(d.databaseName);

                            getDatabaseAdmin(d.databaseName, d.userId, d.password, false);

                            // Clearing leaves the node without children, so the next expand asks
                            // the client to connect and load objects again.
                            databaseNode.clearChildren();
                            databaseNode.expand();

                            for (TreeModel.Node node : databaseNode.getChildren()) {
                                node.expand();
                            }

                            resultScript =
                                "var callback = function(){parent.refreshTree("
                                    + databaseNode.getId() + ");};" +
                                "parent.msg.info('データベース["
                                    + d.databaseName + "]の起動が完了しました.',{confirmTrue:callback});";
                            break;

                        } catch (SQL4GServlet.RecoveryRequiredNotification x) {
                            infoDlg.setAutoClose(false);
                            resultScript = "parent.showConsole('" + d.databaseName + "');";
                            break;
                        } catch (Exception e) {
                            if (retry < 3) {
                                try { Thread.sleep(interval); } catch (Exception ignored) {}
                                retry++;
                            } else {
                                e.printStackTrace();
                                throw new Error("内部エラーが発生しました.");
                            }
                        }
                    }
                }
                break;

            case SHUTDOWN:

                if (DefaultDialog.Button.OK.equals(button)) {
                    // Uses the same retry rule as startup: four attempts with 500 ms pauses before
                    // the error is thrown.
                    int retry = 0;
                    int interval = 500;

                    while (true) {
                        try {
                            getDatabaseAdmin(d.databaseName, d.userId, d.password, false);
                            DatabaseNode node = getDatabaseNode(d.databaseName);
                            node.clearChildren();
                            node.collapse();
                            resultScript =
                                "var callback = function(){parent.refreshTree("
                                + node.getId() + ");};" +
                                "parent.msg.info('データベース["
                                + d.databaseName + "]を停止しました.',{confirmTrue:callback});";
                            break;
                        } catch (Exception e) {
                            if (retry < 3) {
                                try { Thread.sleep(interval); } catch (Exception ignored) {}
                                retry++;
                            } else {
                                e.printStackTrace();
                                throw new Error("内部エラーが発生しました.");
                            }
                        }
                    }
                }
                break;

            case RECOVERY:
                if (DefaultDialog.Button.OK.equals(button)) {
                    /* サブミットを実行するためコンソールをクローズするのみ
                     */
                    infoDlg.setAutoClose(true);
                    // Only closes the dialog and lets the parent call recovery for this database,
                    // which submits the download request.
                    resultScript = "parent.recovery('" + d.databaseName + "');";
                }
                break;
            }

        } else if (dialog instanceof ConsoleDialog) {
            ConsoleDialog.Data d = (ConsoleDialog.Data) data;
            if (DefaultDialog.Button.CLOSE.equals(button)) {
                // Closing the console redraws the database's node by looking it up by name among
                // the root's children.
                resultScript = "parent.refreshTree("
                        + getDatabaseNode(d.databaseName).getId() + ");";
            }

        } else if (dialog instanceof ImportDialog) {
            // インポートダイアログの結果スクリプトはない

        } else if (dialog instanceof ExportDialog) {
            // エクスポートダイアログの結果スクリプトはない
        }
        return resultScript;
    }

    /**
     * Walks up from the selected node to the nearest database node; returns null when nothing is
     * selected or the selection is not under a database.
     */
    private DatabaseNode getDatabaseNode() {
        TreeModel.Node node = objectTree.getSelectedNode();
        for ( ; node != null; node = node.getParent()) {
            if (node instanceof DatabaseNode) {
                return (DatabaseNode) node;
            }
        }
        return null;
    }

    /**
     * Walks up from the selected node to the nearest ancestor, or the node itself, whose tag
     * equals type; returns null when none matches.
     */
    private TreeModel.Node getTypedNode(int type) {

        TreeModel.Node node = objectTree.getSelectedNode();
        for ( ; node != null; node = node.getParent()) {
            if (node.tag == type) {
                return node;
            }
        }
        return null;
    }

    /**
     * Searches only the root's direct children, so it finds database nodes by name but nothing
     * deeper; returns null for an unknown name.
     */
    private DatabaseNode getDatabaseNode(String databaseName) {

        for (TreeModel.Node node : objectTree.getRoot().getChildren()) {
            if (node.getName().equals(databaseName)
                    && node instanceof DatabaseNode) {
                return (DatabaseNode) node;
            }
        }
        return null;
    }

    /**
     * Supplies the initial data for a dialog before it opens: a blank name for create, the
     * selected database and its admin user name for the other modes, and the requested database
     * for the console.
     */
    public Serializable getDialogClientData(DefaultDialog<?> dialog) {

        if (dialog instanceof DatabaseInfoDialog) {

            switch (((DatabaseInfoDialog) dialog).mode) {
            case CREATE:
                {
                    /* コンソールで定義を行う
                     */
                    DatabaseInfoDialog.Data data = new DatabaseInfoDialog.Data();
                    data.databaseName = "";
                    return data;
                }

            case CONNECT:
            case STARTUP:
            case SHUTDOWN:
            case RECOVERY:
                {
                    DatabaseInfoDialog.Data data = new DatabaseInfoDialog.Data();
                    DatabaseNode node = getDatabaseNode();
                    data.databaseName = node.getName();
                    try {
                        // Failures to read the admin user name are wrapped in an unchecked
                        // exception because this method declares none.
                        data.userId = getDatabaseInfo(data.databaseName).getAdminUsername();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    return data;
                }
            }

        } else if (dialog instanceof ConsoleDialog) {

            ConsoleDialog.Data data = new ConsoleDialog.Data();
            // The console's database comes from the request argument, not the tree selection, and
            // the name must match a root child or the next line fails.
            data.databaseName = getArgs().get("databaseName").toString();
            data.nodeId = getDatabaseNode(data.databaseName).getId();
            return data;

        } else if (dialog instanceof ImportDialog) {

            return new ImportDialog.Data();

        } else if (dialog instanceof ExportDialog) {

            return new ExportDialog.Data();
        }
        return null;
    }

    /**
     * Orders nodes by name with String.compareTo, which is case-sensitive, so "B" sorts before
     * "a".
     */
    static class CompareNode implements Comparator<TreeModel.Node>, Serializable {
        public CompareNode() {
        }

        public int compare(TreeModel.Node o1, TreeModel.Node o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }

    /**
     * One row of table metadata; the field names double as the sort keys used in
     * appendDatabaseObjects.
     */
    public static class Tables implements Serializable {
        public String catalog;
        public String schema;
        public String type;
        public String name;
    }

    /**
     * Tree model that, on each checked request, also records the name of the selected node's
     * database in the session.
     */
    public static class MainTreeModel extends WebTreeModel {
        private MainPage mainPage;

        public MainTreeModel(MainPage mainPage) {
            super(new SQLTreeModel.Record[0]);
            this.mainPage = mainPage;
            // "." is also the separator selectNode passes to getPath.
            nodeSeparator = ".";
        }

        @Override
        public boolean checkRequest(HttpServletRequest request) {
            boolean result = super.checkRequest(request);
            if (getSelectedNode() != null) {

                // The session attribute is written only when the selection lies under a database
                // node; otherwise the previous value is kept.
                if (mainPage.getDatabaseNode() != null) {
                    DatabaseNode node = mainPage.getDatabaseNode();
                    request.getSession().setAttribute(
                            BasePage.SA_SELECTED_DATABASE_NAME, node.getName());
                }
            }
            return result;
        }
    }

    /**
     * Marks a tree node as a database, so getDatabaseNode can find it with instanceof; the
     * constructor sets the tag to NODE_DB, and the later assignments of that tag set the same
     * value again.
     */
    public static class DatabaseNode extends TreeModel.Node {
        public DatabaseNode(String name) {
            super(name);
            tag = NODE_DB;
        }
    }
}

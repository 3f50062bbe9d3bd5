/*
 * Builds key-to-label code lists for form selections. Import and export formats are fixed pairs.
 * Schema and table lists are read from the main page's object tree. The request constructors take
 * the MainPage from the RA_MAIN_PAGE request attribute, and TableInfo also reads the schema name
 * from RA_SCHEMA_SELECT, so callers must set these attributes first. Each request-built list
 * starts with a blank entry and keeps only that entry when no database or schema is selected.
 */
package jp.mitenia.sql4g.console;

import java.io.Serializable;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jp.mitenia.data.Code;
import jp.mitenia.data.TreeModel;
import jp.mitenia.util.StringUtil;

/**
 * <pre>コンポーネントタグ補助クラス<br/>
 * 
 */
public class CodeSql4g implements Serializable {
	/**
	 * Keys are the fully qualified class name plus a suffix, e.g.
	 * "jp.mitenia.sql4g.console.CodeSql4g.mainPage".
	 */
	public static final String	RA_MAIN_PAGE		= CodeSql4g.class.getName() + ".mainPage";
	public static final String	RA_SCHEMA_SELECT	= CodeSql4g.class.getName() + ".schemaSelect";

	/**
	 * インポートファイルフォーマット
	 * 
	 */
	public static class ImportType extends Code {
		/**
		 * ImportType and ExportType share the codes "1" for CSV and "2" for script.
		 */
		public static final String	CSV		= "1";
		public static final String	SCRIPT	= "2";

		public ImportType() {
			put(CSV, "CSVよりインポート");
			put(SCRIPT, "SCRIPTよりインポート");
		}
	}

	/**
	 * エクスポート形式
	 * 
	 */
	public static class ExportType extends Code {
		public static final String	CSV		= "1";
		public static final String	SCRIPT	= "2";

		public ExportType() {
			put(CSV, "CSVをエクスポート");
			put(SCRIPT, "SCRIPTをエクスポート");
		}
	}

	/**
	 * スキーマの一覧
	 * 
	 */
	public static class SchemaInfo extends Code {
		/**
		 * Leaves the list empty, without the blank entry added by the request constructor.
		 */
		public SchemaInfo() {
		}

		public SchemaInfo(HttpServletRequest request) {
			// The blank pair is added before any check, so an early return still yields exactly
			// this entry.
			put("", "");
			MainPage mainPage = (MainPage) request.getAttribute(RA_MAIN_PAGE);
			String selectedDatabaseName = mainPage.getSelectedDatabaseName();
			if (StringUtil.isNullString(selectedDatabaseName))
				return;

			// ノードのタグ: 1 = データベース, 2 = スキーマ
			ArrayList<TreeModel.Node> nodeList = mainPage.objectTree.getNodeList();
			for (TreeModel.Node n : nodeList) {
				// A schema is listed only when its direct parent is a database node named exactly
				// like the selected database. Its name serves as both key and label.
				if (n.tag == MainPage.NODE_SCHEMA && n.getParent() != null) {
					TreeModel.Node databaseNode = n.getParent();
					if (databaseNode.tag == MainPage.NODE_DB && databaseNode.getName().equals(selectedDatabaseName)) {
						put(n.getName(), n.getName());
					}
				}
			}
		}
	}

	/**
	 * テーブルの一覧
	 * 
	 */
	public static class TableInfo extends Code {
		public TableInfo() {
		}

		public TableInfo(HttpServletRequest request) {
			put("", "");
			MainPage mainPage = (MainPage) request.getAttribute(RA_MAIN_PAGE);
			String selectedDatabaseName = mainPage.getSelectedDatabaseName();
			// The selected schema comes from the request attribute, not from MainPage.
			String selectedSchema = (String) request.getAttribute(RA_SCHEMA_SELECT);
			if (StringUtil.isNullString(selectedDatabaseName))
				return;
			if (StringUtil.isNullString(selectedSchema))
				return;

			// ノードのタグ: 1 = データベース, 2 = スキーマ, 4 = テーブル（スキーマの孫ノード）
			ArrayList<TreeModel.Node> nodeList = mainPage.objectTree.getNodeList();
			for (TreeModel.Node n : nodeList) {
				// Tables sit two levels below their schema, so both parent links are checked
				// before walking up. For example, DB "D1" > schema "S1" > intermediate node >
				// table "T1" lists "T1" only when D1 and S1 are the selections.
				if (n.tag == MainPage.NODE_TABLE && n.getParent() != null && n.getParent().getParent() != null) {
					TreeModel.Node schemaNode = n.getParent().getParent();
					if (schemaNode.tag == MainPage.NODE_SCHEMA && schemaNode.getName().equals(selectedSchema)
							&& schemaNode.getParent() != null) {
						TreeModel.Node databaseNode = schemaNode.getParent();
						if (databaseNode.tag == MainPage.NODE_DB
								&& databaseNode.getName().equals(selectedDatabaseName))
							put(n.getName(), n.getName());
					}
				}
			}
		}
	}
}

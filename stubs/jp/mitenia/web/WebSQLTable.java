/*
 * Stand-in for the maker's jp.mitenia.web library (not available), written from its callers in SQL4G.
 */
package jp.mitenia.web;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import jp.mitenia.data.Column;
import jp.mitenia.data.Row;

/**
 * The result of an SQL query: its columns (from the result's metadata) and rows (values as strings,
 * null as ""), shown a page of setShowRows rows at a time.
 */
public class WebSQLTable<E> implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient Connection connection;
	private String sql;
	private int showRows = 0;

	private Column[] columns = new Column[0];
	private ArrayList<Row> rows = new ArrayList<Row>();
	/* first row of the page (0-based) and the current row */
	private int pageStart = 0;
	private int current = 0;

	@SafeVarargs
	public WebSQLTable(E... rows) {
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public void setSQL(String sql) {
		this.sql = sql;
	}

	/** Rows a page shows; 0: all. */
	public void setShowRows(int showRows) {
		this.showRows = showRows;
	}

	/** Not used by the stand-in: the table is read whole and paged in memory. */
	public void setPageDivReserve(boolean pageDivReserve) {
	}

	/** Runs the SQL and reads its result; the first page is current. */
	public void activate(Connection conn) throws SQLException {
		if (conn != null) {
			connection = conn;
		}
		Statement st = connection.createStatement();
		try {
			ResultSet rs = st.executeQuery(sql);
			ResultSetMetaData meta = rs.getMetaData();
			int n = meta.getColumnCount();
			columns = new Column[n];
			for (int i = 0; i < n; i++) {
				columns[i] = new Column(meta, i + 1);
			}
			rows = new ArrayList<Row>();
			while (rs.next()) {
				Row row = new Row(columns);
				for (int i = 0; i < n; i++) {
					String v = rs.getString(i + 1);
					row.setValueAsString(i, v == null ? "" : v);
				}
				rows.add(row);
			}
			rs.close();
		} finally {
			st.close();
		}
		pageStart = 0;
		current = 0;
	}

	public Column[] getColumnArray() {
		return columns;
	}

	public Column getColumn(int index) {
		return columns[index];
	}

	public int getColumnCount() {
		return columns.length;
	}

	/** All rows of the result. */
	public int getRowCount() {
		return rows.size();
	}

	/** Number (1-based) of the page's first row. */
	public int getPageStartRowNum() {
		return pageStart + 1;
	}

	private int pageEnd() {
		return showRows <= 0 ? rows.size() : Math.min(rows.size(), pageStart + showRows);
	}

	/** The rows of the current page. */
	public List<Row> visibleRows() {
		return rows.subList(pageStart, pageEnd());
	}

	/** Makes the page's first row current. */
	public void first() {
		current = pageStart;
	}

	/** Whether the current row is on the page. */
	public boolean inBounds() {
		return current >= pageStart && current < pageEnd();
	}

	public void next() {
		current++;
	}

	public Row getRow() {
		return rows.get(current);
	}

	public void pageFirst(Connection conn) {
		pageStart = 0;
		current = 0;
	}

	public void pagePrevious(Connection conn) {
		if (showRows > 0) {
			pageStart = Math.max(0, pageStart - showRows);
		}
		current = pageStart;
	}

	public void pageNext(Connection conn) {
		if (showRows > 0 && pageStart + showRows < rows.size()) {
			pageStart += showRows;
		}
		current = pageStart;
	}

	public void pageLast(Connection conn) {
		if (showRows > 0 && rows.size() > 0) {
			pageStart = (rows.size() - 1) / showRows * showRows;
		}
		current = pageStart;
	}
}

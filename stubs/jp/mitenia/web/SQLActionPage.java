/*
 * Stand-in for the maker's jp.mitenia.web library (not available), written from its callers in SQL4G.
 */
package jp.mitenia.web;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.sql.exception.LSSQLException;

/**
 * An ActionPage that gets its database connection from the servlet.
 */
public class SQLActionPage extends ActionPage {
	private static final long serialVersionUID = 1L;

	public SQLActionPage(HttpServletRequest request, HttpServletResponse response) {
		super(request, response);
	}

	/** The connection ActionController.getConnection(request) gives for the current request. */
	public Connection getConnection() throws LSSQLException {
		return getController().getConnection(request);
	}
}

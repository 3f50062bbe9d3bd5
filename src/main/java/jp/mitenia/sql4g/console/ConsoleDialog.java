/*
 * Shows a log panel with only a Close button, using the database name, node id and title read from
 * client data. On load it calls parent.recovery with the escaped database name. Every 100 ms it
 * then copies parent.recoveryLog into the log div. Closing calls parent.refreshTree with the node
 * id.
 */
package jp.mitenia.sql4g.console;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.data.exception.DataException;
import jp.mitenia.web.DefaultDialog;

/**
 * <pre>
 * コンソールダイアログ
 * </pre>
 */
public class ConsoleDialog extends BaseDialog<ConsoleDialog.Data> {

	/** 画面データ */
	public static class Data implements Serializable {
		public String	text;
		public Long		nodeId;
		public String	databaseName;
	}

	public ConsoleDialog(HttpServletRequest request, HttpServletResponse response) {
		super(request, response);
		try {
			// Client data must be accepted before the entity is read below; the checked
			// DataException is rethrown unchecked.
			acceptCleintData();
		} catch (DataException e) {
			throw new RuntimeException(e);
		}

		setButtons(DefaultDialog.Button.CLOSE);
		setTitle(getArgs().get("title").toString());
		setLoadscript("parent.recovery('" + toJsStringContent(getDataTable().entity.databaseName) + "');"
				+ "window.setInterval(function(){Element.update('log',parent.recoveryLog);},100);");
		// nodeId is concatenated as is; a null value becomes the JavaScript literal null.
		setOnCloseScript("parent.refreshTree(" + getDataTable().entity.nodeId + ");");
	}

	private static String toJsStringContent(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 128 && Character.isLetterOrDigit(c))
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	protected String getFormElements() throws Exception {
		// This div's id "log" is the target of the Element.update call in the load script.
		return "<div id=\"log\" style=\"position:relative;width:600px;height:200px;border:groove 2px #cccccc;overflow:auto;\"></div>";
	}
}

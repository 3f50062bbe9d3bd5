/*
 * Stand-in for the maker's jp.mitenia.web library (not available), written from its callers in SQL4G.
 */
package jp.mitenia.web;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.mitenia.data.Code;
import jp.mitenia.data.Column;

/**
 * HTML helpers: escaping and the input element of a Column.
 */
public class HTML {

	public static String escape(String s) {
		return escape(s, false, false);
	}

	/**
	 * Escapes &lt; &gt; &amp; " and '.
	 * @param isSpaceToNbsp not used by the stand-in: every caller passes false
	 * @param isNewLineToBr line breaks become &lt;br /&gt;
	 */
	public static String escape(String s, boolean isSpaceToNbsp, boolean isNewLineToBr) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			case '\r':
				if (!isNewLineToBr) {
					sb.append(c);
				}
				break;
			case '\n':
				sb.append(isNewLineToBr ? "<br />" : "\n");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String toDefaultInputEditor(Column c, String name, String value) throws Exception {
		return toDefaultInputEditor(c, name, value, null);
	}

	/**
	 * The input element of the column's default editor.
	 * @param value already escaped
	 * @param request given to the options' Code class (RADIO, COMBOBOX), which then takes it in its constructor
	 */
	public static String toDefaultInputEditor(Column c, String name, String value, HttpServletRequest request)
			throws Exception {
		Column.InputType type = c.getDefaultInputEditor();
		String style = " " + c.getDefaultInputStyle();
		String disabled = c.isReadOnly() ? " disabled=\"disabled\"" : "";
		String n = " name=\"" + escape(name) + "\"";
		StringBuilder sb = new StringBuilder();
		// NONE and TEXTAREA give nothing: no caller renders them here (ImportDialog shows its TEXTAREA itself)
		switch (type) {
		case HIDDEN:
			sb.append("<input type=\"hidden\"").append(n).append(" value=\"").append(value).append("\" />");
			break;
		case TEXT:
		case PASSWORD:
			sb.append("<input type=\"").append(type == Column.InputType.TEXT ? "text" : "password").append("\"").append(n)
					.append(" value=\"").append(value).append("\"");
			if (c.getLength() > 0) {
				sb.append(" maxlength=\"").append(c.getLength()).append("\"");
			}
			sb.append(style).append(c.isReadOnly() ? " readonly=\"readonly\"" : "").append(" />");
			break;
		case BUTTON:
			sb.append("<input type=\"button\"").append(n).append(" value=\"").append(value).append("\"").append(style)
					.append(disabled).append(" />");
			break;
		case CHECKBOX:
			sb.append("<label><input type=\"checkbox\"").append(n).append(" value=\"true\"")
					.append("true".equals(value) ? " checked=\"checked\"" : "").append(style).append(disabled)
					.append(" />").append(escape(c.getCaption())).append("</label>");
			break;
		case RADIO:
			for (Map.Entry<String, String> e : options(c, request).entrySet()) {
				sb.append("<label><input type=\"radio\"").append(n).append(" value=\"").append(escape(e.getKey()))
						.append("\"").append(escape(e.getKey()).equals(value) ? " checked=\"checked\"" : "").append(style)
						.append(disabled).append(" />").append(escape(e.getValue())).append("</label> ");
			}
			break;
		case COMBOBOX:
			sb.append("<select").append(n).append(style).append(disabled).append(">");
			for (Map.Entry<String, String> e : options(c, request).entrySet()) {
				sb.append("<option value=\"").append(escape(e.getKey())).append("\"")
						.append(escape(e.getKey()).equals(value) ? " selected=\"selected\"" : "").append(">")
						.append(escape(e.getValue())).append("</option>");
			}
			sb.append("</select>");
			break;
		}
		return sb.toString();
	}

	/* the column's Code: made with the request if given (SchemaInfo, TableInfo), else without (ImportType, ExportType) */
	private static Map<String, String> options(Column c, HttpServletRequest request) throws Exception {
		Class<? extends Code> type = c.getOptionType();
		return request != null ? type.getConstructor(HttpServletRequest.class).newInstance(request) : type.newInstance();
	}
}

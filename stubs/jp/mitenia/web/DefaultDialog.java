/*
 * Stand-in for the maker's jp.mitenia.web library (not available), written from its callers in SQL4G.
 */
package jp.mitenia.web;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.data.Column;
import jp.mitenia.data.exception.DataException;

import org.apache.velocity.VelocityContext;
import org.json.JSONObject;

/**
 * A dialog over the data E, opened from a page (its IDialogClient) with arguments.
 * It is shown in a frame of the page; its buttons call dialogButton(name), which hands the data to the
 * parent's evaluateDialogResult and runs the script that returns in the page.
 */
public class DefaultDialog<E extends Serializable> extends ActionPage {
	private static final long serialVersionUID = 1L;

	public static enum Button {
		OK, CANCEL, CLOSE
	}

	/** The page that opened the dialog. */
	protected ActionPage parentPage;

	private HashMap<String, Serializable> args = new HashMap<String, Serializable>();
	private WebDataTable<E> dataTable;
	private Button[] buttons = { Button.OK, Button.CANCEL };
	private String title = "";
	private String loadscript = "";
	private String onCloseScript = "";
	private String formStyle = "";
	private boolean autoClose = true;
	/* shown once, by the next show() */
	private transient String dialogMessage = null;
	private transient String resultScript = null;

	@SafeVarargs
	public DefaultDialog(E... e) {
		dataTable = new WebDataTable<E>(e);
		dataTable.name = "dialog";
	}

	/** Opened by the controller: the parent and the arguments come in the request. */
	@SafeVarargs
	@SuppressWarnings("unchecked")
	public DefaultDialog(HttpServletRequest request, HttpServletResponse response, E... e) {
		super(request, response);
		parentPage = (ActionPage) request.getAttribute(RA_PARENT_PAGE);
		HashMap<String, Serializable> a = (HashMap<String, Serializable>) request.getAttribute(RA_PARENT_ARGS);
		if (a != null) {
			args = a;
		}
		dataTable = new WebDataTable<E>(e);
		dataTable.name = "dialog";
	}

	public ActionPage getParentPage() {
		return parentPage;
	}

	/** The arguments the dialog was opened with. */
	public HashMap<String, Serializable> getArgs() {
		return args;
	}

	public WebDataTable<E> getDataTable() {
		return dataTable;
	}

	/** Takes its data from the parent's getDialogClientData. */
	@SuppressWarnings("unchecked")
	public void acceptCleintData() throws DataException {
		if (!(parentPage instanceof IDialogClient)) {
			throw new DataException("The dialog has no parent page that is an IDialogClient.");
		}
		Serializable data = ((IDialogClient) parentPage).getDialogClientData(this);
		if (data != null) {
			dataTable.setEntity((E) data);
		}
	}

	public void setButtons(Button... buttons) {
		this.buttons = buttons;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** Script run in the dialog's frame when it has loaded. */
	public void setLoadscript(String loadscript) {
		this.loadscript = loadscript;
	}

	/** Script run when the dialog is closed by its close box. */
	public void setOnCloseScript(String onCloseScript) {
		this.onCloseScript = onCloseScript;
	}

	/** Attributes of the form's table. */
	public void setFormStyle(String formStyle) {
		this.formStyle = formStyle;
	}

	/** false: OK leaves the dialog open. */
	public void setAutoClose(boolean autoClose) {
		this.autoClose = autoClose;
	}

	/** Checks the data on OK; throws to refuse it. */
	protected void onValidate(E data) throws IDialogClient.Error, IDialogClient.Confirm {
	}

	/** The form: a row per shown column, caption and input. */
	protected String getFormElements() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("<table ").append(formStyle).append(">");
		for (Column c : dataTable.getColumns()) {
			if (c.getDefaultInputEditor() == Column.InputType.NONE) {
				continue;
			}
			String name = dataTable.toRequestParameterName(0, c.getName());
			String value = HTML.escape(dataTable.getFieldString(c.getName()));
			sb.append("<tr><th>").append(HTML.escape(c.getCaption())).append("</th><td>")
					.append(HTML.toDefaultInputEditor(c, name, value)).append("</td></tr>");
		}
		sb.append("</table>");
		return sb.toString();
	}

	/** A button per setButtons, calling dialogButton. */
	protected String getButtons() {
		StringBuilder sb = new StringBuilder();
		for (Button b : buttons) {
			String caption = b == Button.OK ? "OK" : b == Button.CANCEL ? "キャンセル" : "閉じる";
			sb.append("<input type=\"button\" class=\"dialog_button\" value=\"").append(caption)
					.append("\" onclick=\"ls.dialogButton('").append(b.name()).append("');\" />");
		}
		return sb.toString();
	}

	/**
	 * A button was pressed: on OK the form is bound and checked; the parent evaluates the button;
	 * its script runs in the page and the dialog closes (OK with setAutoClose(false): stays open).
	 * An IDialogClient.Error is shown in the dialog.
	 */
	public void dialogButton(String name) throws Exception {
		Button button = Button.valueOf(name);
		String script;
		try {
			if (button == Button.OK) {
				dataTable.checkRequest(request);
				dataTable.validateEntity();
				onValidate(dataTable.entity);
			}
			script = ((IDialogClient) parentPage).evaluateDialogResult(this, button, dataTable.entity);
		} catch (IDialogClient.Error x) {
			dialogMessage = x.getMessage();
			show();
			return;
		}
		if (button == Button.OK && !autoClose) {
			resultScript = script;
			show();
			return;
		}
		ActionController.removePage(request, this);
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter w = response.getWriter();
		w.write("<html><body><script type=\"text/javascript\">parent.ls.dialogClosed('" + pageId + "', "
				+ JSONObject.quote(script == null ? "" : script) + ");</script></body></html>");
		w.flush();
	}

	/* title, form, buttons, scripts and message for the template */
	void fillContext(VelocityContext context) throws Exception {
		context.put("title", HTML.escape(title));
		context.put("formElements", getFormElements());
		context.put("buttons", getButtons());
		context.put("loadscript", loadscript == null ? "" : loadscript);
		context.put("onCloseScript", onCloseScript == null ? "" : onCloseScript);
		context.put("dialogMessage", dialogMessage == null ? "" : dialogMessage);
		context.put("resultScript", resultScript == null ? "" : resultScript);
		dialogMessage = null;
		resultScript = null;
	}
}

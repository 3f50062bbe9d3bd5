/*
 * Collects database name, user ID, password and confirmation for an operation chosen by the "mode"
 * argument. The constructor reads the mode, accepts client data, adjusts fields per mode and
 * builds the title from it. CREATE clears all four fields. CONNECT, STARTUP, SHUTDOWN and RECOVERY
 * lock name and user ID and hide the confirmation. onValidate then upper-cases the name and checks
 * the passwords only for CREATE.
 */
package jp.mitenia.sql4g.console;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.data.Column;
import jp.mitenia.data.ITableDef;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.web.DefaultDialog;
import jp.mitenia.web.IDialogClient;

/**
 * データベースの接続先情報を入力する
 */
public class DatabaseInfoDialog extends BaseDialog<DatabaseInfoDialog.Data> {
	/**
	 * Static constants so they can appear inside the ColumnDef annotations on Data.
	 */
	final static String	FORM_STYLE	= "class=\"form_table\"";
	final static String	TEXT_STYLE	= "class=\"i_text w_250\"";
	public static enum Mode {
		CREATE, CONNECT, DISCONNECT, STARTUP, SHUTDOWN, CHANGE, RECOVERY
	}

	/**
	 * Set once by the constructor and read again in onValidate.
	 */
	public Mode	mode	= null;

	public DatabaseInfoDialog(HttpServletRequest request, HttpServletResponse response) throws DataException {
		super(request, response);
		setFormStyle(FORM_STYLE);
		setButtons(DefaultDialog.Button.OK, DefaultDialog.Button.CANCEL);

		String tempTitle = "データベース ";
		// valueOf needs the exact constant name such as "CONNECT"; any other string throws before
		// the switch runs.
		mode = Mode.valueOf((String) getArgs().get("mode"));
		// Accepting data before the switch lets CREATE's clearing below overwrite whatever was
		// accepted.
		acceptCleintData();

		switch (mode) {
		case CREATE:
			tempTitle += "[新規作成]";
			getDataTable().entity.databaseName = null;
			getDataTable().entity.userId = null;
			getDataTable().entity.password = null;
			getDataTable().entity.confirmPassword = null;
			break;
		case CONNECT:
			getDataTable().getColumn("databaseName").setReadOnly(true);
			getDataTable().getColumn("userId").setReadOnly(true);
			// Hidden and made nullable so the confirmation's required constraint does not reject
			// an empty value in this mode.
			getDataTable().getColumn("confirmPassword").setDefaultInputEditor(Column.InputType.NONE);
			getDataTable().getColumn("confirmPassword").setNullable(true);
			tempTitle += "[接続]";
			break;
		case DISCONNECT:
			// DISCONNECT and CHANGE leave all four fields editable and required.
			tempTitle += "[切断]";
			break;
		case STARTUP:
			getDataTable().getColumn("databaseName").setReadOnly(true);
			getDataTable().getColumn("userId").setReadOnly(true);
			getDataTable().getColumn("confirmPassword").setDefaultInputEditor(Column.InputType.NONE);
			getDataTable().getColumn("confirmPassword").setNullable(true);
			tempTitle += "[起動]";
			break;
		case SHUTDOWN:
			getDataTable().getColumn("databaseName").setReadOnly(true);
			getDataTable().getColumn("userId").setReadOnly(true);
			getDataTable().getColumn("confirmPassword").setDefaultInputEditor(Column.InputType.NONE);
			getDataTable().getColumn("confirmPassword").setNullable(true);
			tempTitle += "[停止]";
			break;
		case CHANGE:
			tempTitle += "[変更]";
			break;
		case RECOVERY:
			getDataTable().getColumn("databaseName").setReadOnly(true);
			getDataTable().getColumn("userId").setReadOnly(true);
			getDataTable().getColumn("confirmPassword").setDefaultInputEditor(Column.InputType.NONE);
			getDataTable().getColumn("confirmPassword").setNullable(true);
			tempTitle += "[回復]";
			break;
		default:
			throw new DataException("Parameter[mode] is missing.");
		}

		setTitle(tempTitle);
	}

	@Override
	protected void onValidate(Data data) throws IDialogClient.Error, IDialogClient.Confirm {
		// Modifies the submitted data itself: "mydb" becomes "MYDB" before the caller uses it.
		data.databaseName = data.databaseName.toUpperCase();
		// Other modes never compare the two passwords.
		if (mode.equals(Mode.CREATE) && !data.password.equals(data.confirmPassword))
			throw new IDialogClient.Error("パスワードとパスワード(確認)が一致しません。");
	}

	/**
	 * データ
	 * 
	 */
	public static class Data implements Serializable {
		/**
		 * Limits: the name allows 128 characters, while user ID and both passwords allow 32 and
		 * are alphanumeric.
		 */
		@ITableDef.ColumnDef(
				caption = "データベース名",
				defaultInputEditor = Column.InputType.TEXT,
				defaultInputStyle = TEXT_STYLE,
				length = 128,
				nullable = Column.Nullable.FALSE,
				stringConstraint = Column.Constraint.REQUIRED_SINGLE_BYTES_WITHOUT_KANA)
		public String	databaseName;
		@ITableDef.ColumnDef(
				caption = "ユーザーID",
				defaultInputEditor = Column.InputType.TEXT,
				defaultInputStyle = TEXT_STYLE,
				length = 32,
				nullable = Column.Nullable.FALSE,
				stringConstraint = Column.Constraint.REQUIRED_ALPHA_NUMERICS)
		public String	userId;
		@ITableDef.ColumnDef(
				caption = "パスワード",
				defaultInputEditor = Column.InputType.PASSWORD,
				defaultInputStyle = TEXT_STYLE,
				length = 32,
				nullable = Column.Nullable.FALSE,
				stringConstraint = Column.Constraint.REQUIRED_ALPHA_NUMERICS)
		public String	password;
		@ITableDef.ColumnDef(
				caption = "パスワード（確認）",
				defaultInputEditor = Column.InputType.PASSWORD,
				defaultInputStyle = TEXT_STYLE,
				length = 32,
				nullable = Column.Nullable.FALSE,
				stringConstraint = Column.Constraint.REQUIRED_ALPHA_NUMERICS)
		public String	confirmPassword;
	}
}

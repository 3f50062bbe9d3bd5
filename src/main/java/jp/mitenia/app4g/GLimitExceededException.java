package jp.mitenia.app4g;

import java.util.Locale;

import jp.mitenia.util.StringUtil;
import jp.mitenia.util.res.MessageResource;

/**
 * GLimitExceededException
 *
 */
public class GLimitExceededException extends Exception {

	/** java.io.Serializable */
	private static final long serialVersionUID = 1L;

	/** ロケール */
	private Locale locale = Locale.JAPAN;

	/** デフォルトメッセージリソース */
	private MessageResource msgResource = null;

	/** デフォルトコンストラクタ */
	public GLimitExceededException() {}

	/**
	 * コンストラクタ
	 * @param message エラーメッセージ
	 */
	public GLimitExceededException(String message) {
		super(message);
	}

	/**
	 * コンストラクタ
	 * @param message エラーメッセージ
	 */
	public GLimitExceededException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * コンストラクタ
	 * @param cause 同様のインスタンス.
	 */
	public GLimitExceededException(Throwable cause) {
		super(cause);

		// Rewrapping another GLimitExceededException carries over its message resource, so the
		// resource-based message survives.
		if (cause instanceof GLimitExceededException) {
			msgResource = ((GLimitExceededException)cause).getMessageResource();
		}
	}

	/**
	 * コンストラクタ
	 * @param cause 要因.
	 * @param msgResClassName メッセージリソースクラス名
	 * @param msgResFieldName メッセージリソースフィールド名
	 * @param msgArgs メッセージ引数
	 */
	public GLimitExceededException(Throwable cause, String msgResClassName, String msgResFieldName, Object[] msgArgs) {
		super(cause);

		// Without a field name no resource is built, and the messages fall back to the one from
		// the cause.
		if(StringUtil.isNotNullString(msgResFieldName)) {
			msgResource = new MessageResource(msgResClassName, msgResFieldName, msgArgs);
		}
	}

	/**
	 * コンストラクタ
	 * @param cause 要因.
	 * @param msgResource メッセージリソースバインド用インスタンス.
	 */
	public GLimitExceededException(Throwable cause, MessageResource msgResource) {
		super(cause);
		this.msgResource = msgResource;
	}

	/**
	 * MessageResourceをセット
	 * @param msgResource MessageResource instance
	 */
	public void setMessageResource(MessageResource msgResource) { this.msgResource = msgResource; }

	/**
	 * MessageResourceを取得
	 * @return MessageResource instance
	 */
	public MessageResource getMessageResource() { return msgResource; }

	/**
	 * Locale を設定する。
	 * @param locale
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;

		// causeに {@link GLimitExceededException} のインスタンスが存在する場合、
		// 再帰で指定されたLocaleを設定する。
		if (getCause() instanceof GLimitExceededException) {
			((GLimitExceededException)getCause()).setLocale(locale);
		}
	}

	/**
	 * 設定された Locale を取得する。
	 */
	public Locale getLocale() { return this.locale; }

	/** {@inheritDoc} */
	@Override
	public String getMessage() {
		if (msgResource == null) {
			return super.getMessage();
		} else {
			// getMessage passes a null locale. getLocalizedMessage passes the configured locale,
			// which defaults to Locale.JAPAN.
			return getMessage(null);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getLocalizedMessage() {
		return getMessage(getLocale());
	}

	/**
	 * ロケールを指定してメッセージ取得.
	 */
	private String getMessage(Locale locale) {
		if (msgResource == null) {
			return super.getMessage();
		} else {
			return msgResource.getMessage(locale);
		}
	}

}

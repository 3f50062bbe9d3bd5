/*
 * Stand-in for the maker's jp.mitenia.web library (not available), written from its callers in SQL4G.
 */
package jp.mitenia.web;

import java.io.Serializable;

/**
 * A page that opens dialogs: gives them their data and evaluates their buttons.
 */
public interface IDialogClient {

	/** Refuses a dialog's data; the message is shown in the dialog. */
	@SuppressWarnings("serial")
	public static class Error extends Exception {
		public Error(String message) {
			super(message);
		}
	}

	/** Named by the throws clauses of the callers; nothing throws it. */
	@SuppressWarnings("serial")
	public static class Confirm extends Exception {
	}

	/**
	 * Called when a button of the dialog is pressed.
	 * @return script run in the page (with "parent." naming the page's window)
	 */
	String evaluateDialogResult(DefaultDialog<?> dialog, DefaultDialog.Button button, Serializable data)
			throws Confirm, Error;

	/** The data a dialog starts with (DefaultDialog.acceptCleintData). */
	Serializable getDialogClientData(DefaultDialog<?> dialog);
}

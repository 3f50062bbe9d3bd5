/*
 * Holds one multipart part entirely in memory as the default item class of ImportFileFilter.
 * commons-fileupload writes the part's bytes into the stream from getOutputStream, and closing
 * that stream copies the buffered bytes into the item. get, getSize and getString read that copy,
 * so content is visible only after the stream has been closed. The item also carries the
 * SplitImportParams the filter attaches to file parts, and toString renders them as JSON.
 */
package jp.mitenia.sql4g.console;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import jp.mitenia.soja.LSJson;
import jp.mitenia.sql4g.console.client.SplitImportParams;

import org.apache.commons.fileupload.FileItem;
import org.json.JSONException;

public class ImportFileItem implements FileItem, Serializable {
	protected String fieldName;
	protected String contentType;
	protected boolean isFormField;
	protected String fileName;

	/**
	 * Null until an ImportFileOutputStream for this item is closed; until then getSize and
	 * getString throw NullPointerException.
	 */
	private byte[] fileContents;

	/**
	 * Set only by ImportFileFilter for file parts when the request carried the application
	 * parameters.
	 */
	protected SplitImportParams params = null;

	/**
	 * 本クラスのインスタンスを生成する。
	 *
	 * @param file ファイル形式のパラメータ
	 */
	public ImportFileItem( File file) throws UnsupportedEncodingException {
		this.fileName = file.getName();
	}

	/**
	 * UploadFileItemFactory looks up exactly this public signature by reflection, so changing its
	 * parameter types breaks item creation.
	 */
	public ImportFileItem( String fieldName, String contentType, boolean isFormField, String fileName) {
		this.fieldName = fieldName;
		this.contentType = contentType;
		this.isFormField = isFormField;
		this.fileName = fileName;
	}

	/**
	 * {@link FileItem}インタフェースのメソッド実装.<br>
	 */
	public void delete() {
	}

	/**
	 * {@link FileItem}インタフェースのメソッド実装.<br>
	 */
	public byte[] get() {
		return fileContents;
	}

	/**
	 * {@link FileItem}インタフェースのメソッド実装.<br>
	 */
	public InputStream getInputStream() throws IOException {
		return null;
	}

	/**
	 * {@link FileItem}インタフェースのメソッド実装.<br>
	 */
	public OutputStream getOutputStream() throws IOException {
		// Each call returns a fresh buffer; whichever stream is closed last decides the contents.
		return new ImportFileOutputStream( this);
	}

	/**
	 * {@link FileItem}インタフェースのメソッド実装.<br>
	 */
	public String getName() {
		return fileName;
	}

	/**
	 * {@link FileItem}インタフェースのメソッド実装.<br>
	 */
	public long getSize() {
		return get().length;
	}

	/**
	 * {@link FileItem}インタフェースのメソッド実装.<br>
	 */
	public String getString() {
		// Decodes with the platform default charset, unlike the filter, which decodes form fields
		// with the configured header encoding.
		return new String( get());
	}

	/**
	 * {@link FileItem}インタフェースのメソッド実装.<br>
	 */
	public String getString( String encode) throws UnsupportedEncodingException {
		return new String( get(), encode);
	}

	/**
	 * {@link FileItem}インタフェースのメソッド実装.<br>
	 */
	public boolean isInMemory() {
		// Contents are always kept as a byte array.
		return true;
	}

	/**
	 * {@link FileItem}インタフェースのメソッド実装.<br>
	 */
	public void write( File file) throws Exception {
	}

	@Override
	public String toString() {
		try {
			// Yields e.g. "{fileName:a.csv}", or with parameters "{fileName:a.csv,params:...}"
			// where the params text is the LSJson serialization.
			return "{fileName:" + fileName
					+ ((params != null)
							? ",params:" + LSJson.serialize( params)
							: "")
					+ "}";
		} catch ( JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public SplitImportParams getParams() {
		return params;
	}

	/**
	 * Protected, so outside the package and subclasses only the same-package filter can attach
	 * parameters.
	 */
	protected void setParams( SplitImportParams params) {
		this.params = params;
	}

	public String getContentType() {
		return contentType;
	}

	public String getFieldName() {
		return fieldName;
	}

	public boolean isFormField() {
		return isFormField;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setFormField(boolean isFormField) {
		this.isFormField = isFormField;
	}

	/**
	 * アップロードファイルの内容を受け取るOutputStream.<br>
	 * 本クラスは{@link java.io.ByteArrayOutputStream}を継承する。<br>
	 * よって、バイト形式で出力されるデータを捕捉して、終了時に本クラスのファイル内容をセットする。
	 */
	public static class ImportFileOutputStream extends ByteArrayOutputStream {
		private ImportFileItem fileItem;

		public ImportFileOutputStream( ImportFileItem uploadFileItem) {
			this.fileItem = uploadFileItem;
		}

		public void close() throws IOException {
			// Copies the buffer as it stands into the owning item; each later close replaces the
			// copy, so writes after a close count only once the stream is closed again.
			this.fileItem.fileContents = toByteArray();
		}

		public void flush() throws IOException {
			super.flush();
		}

		/**
		 * Both write overloads only delegate to ByteArrayOutputStream under the stream's lock.
		 */
		public synchronized void write( byte[] b, int off, int len) {
			super.write( b, off, len);
		}

		public synchronized void write( int b) {
			super.write( b);
		}

	}
}

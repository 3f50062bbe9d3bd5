/* Stand-in for the maker's jp.mitenia.file library (not available): written from its callers in
 * src/main/java, not from the original. */
package jp.mitenia.file.server;

import java.io.Serializable;

import org.apache.commons.fileupload.FileItem;

/**
 * Base of uploaded file items: keeps the FileItem names (field, content type, form field, file name)
 * and the split-upload state; subclasses keep the contents (get, getSize, streams, write, delete).
 * <p>
 * A file uploaded in parts is a chain of items, each with its {@link SplitParams}, linked by
 * {@link #getNextItem()}; the last part has <code>isFinal</code> set. An item alone is one final part.
 */
public abstract class AbstractFileItem implements FileItem {
	private static final long serialVersionUID = 1L;

	/** Where an item lies in a file uploaded in parts */
	public static class SplitParams implements Serializable {
		private static final long serialVersionUID = 1L;
		/** 0-based number of the part */
		public int splitSequence = 0;
		/** size of this part */
		public int individualDataSize = 0;
		/** size of the parts up to and with this one */
		public long cumulativeDataSize = 0;
		/** this is the last part */
		public boolean isFinal = true;
	}

	private String fieldName;
	private String contentType;
	private boolean isFormField;
	private String fileName;
	/** an uploaded item is temporary until kept (write) */
	protected boolean temporary = true;
	private final SplitParams params = new SplitParams();
	/** next part, or null */
	protected AbstractFileItem nextItem = null;

	public AbstractFileItem(String fieldName, String contentType, boolean isFormField, String fileName) {
		this.fieldName = fieldName;
		this.contentType = contentType;
		this.isFormField = isFormField;
		this.fileName = fileName;
	}

	public String getFieldName() { return fieldName; }

	public void setFieldName(String fieldName) { this.fieldName = fieldName; }

	public String getContentType() { return contentType; }

	public boolean isFormField() { return isFormField; }

	public void setFormField(boolean isFormField) { this.isFormField = isFormField; }

	public String getName() { return fileName; }

	public boolean isTemporary() { return temporary; }

	/** Kept for GFileItem: the stand-in does not use it. */
	public void setEmpty(boolean empty) { }

	/** Split state of this item; set its fields to make it a part */
	public SplitParams getParams() { return params; }

	/** Size of the whole file: the cumulative size at its last part */
	public long getTotalSize() {
		AbstractFileItem item = this;
		while (item.getNextItem() != null) item = item.getNextItem();
		return item.getParams().cumulativeDataSize;
	}

	public AbstractFileItem getNextItem() { return nextItem; }

	/** Links the next part of the file */
	public void setNextItem(AbstractFileItem nextItem) { this.nextItem = nextItem; }
}

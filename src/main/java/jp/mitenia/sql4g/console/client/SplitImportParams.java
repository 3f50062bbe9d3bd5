package jp.mitenia.sql4g.console.client;

import java.io.Serializable;

import jp.mitenia.file.common.Attributes;

/**
 * Parameters of one part of a split import: sent by SplitImport as LSJson JSON in the request
 * parameter ls_actionPage_APPLICATION_PARAMS, read back by ImportFileFilter.
 */
public class SplitImportParams implements Serializable {
	private static final long serialVersionUID = 1L;

	/** the client's attributes (call-back destination) */
	public Attributes attributes;
	public boolean isExecComplete;
	/** name of the imported file */
	public String fileName;
	/** this is the last part */
	public boolean isFinal;
	/** 0-based number of the part */
	public int splitSequence;
	/** size of this part */
	public int individualDataSize;
	/** size of the parts sent so far, this one included */
	public int cumulativeDataSize;

	public void setAttributes(Attributes attributes) {
		this.attributes = attributes;
	}
}

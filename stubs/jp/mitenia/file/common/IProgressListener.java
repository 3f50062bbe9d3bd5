/* Stand-in for the maker's jp.mitenia.file library (not available): written from its callers in
 * src/main/java, not from the original. */
package jp.mitenia.file.common;

/**
 * Told of the progress of a transfer.
 */
public interface IProgressListener {
	void notifyProgress(Object parameter);
}

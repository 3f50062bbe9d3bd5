/* Stand-in for the maker's jp.mitenia.file library (not available): written from its callers in
 * src/main/java, not from the original. */
package jp.mitenia.file.server;

/**
 * Names shared by upload filters and pages.
 */
public class UploadFilter {
	/** request attribute (Boolean): false when the upload request is not to be answered at once */
	public static final String RA_IMMEDIATELY_RETURN = UploadFilter.class.getName() + ".immediatelyReturn";
	/** session attribute (Boolean): true when the session accepts uploads */
	public static final String SA_ACCEPTABLE_UPLOAD = UploadFilter.class.getName() + ".acceptableUpload";
}

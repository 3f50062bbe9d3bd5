/* Stand-in for the maker's jp.mitenia.file library (not available): written from its callers in
 * src/main/java, not from the original. */
package jp.mitenia.file.common;

import java.util.HashMap;

/**
 * What the console hands to a Java client application (as LSJson JSON, the application's argument)
 * and what the client sends back: where and as whom to call back, and further named values.
 */
public class Attributes extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	/** URL of the web application (the controller servlet) to post to */
	public String webappUrl;
	/** value of the JSESSIONID cookie */
	public String jsessionId;
	/** request parameter _sbsid */
	public String subsessionId;
	/** request parameter _apid */
	public String actionPageId;
	/** request parameter _seq, may be null */
	public String sequence;
}

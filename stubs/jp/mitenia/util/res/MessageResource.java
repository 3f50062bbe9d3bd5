/* Stand-in for the maker's jp.mitenia.util library (not available): written from its callers in
 * src/main/java, not from the original. */
package jp.mitenia.util.res;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * A message kept as a static String field of a class (a MessageFormat pattern) and its arguments.
 */
public class MessageResource implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String className;
	private final String fieldName;
	private final Object[] args;

	public MessageResource(String className, String fieldName, Object[] args) {
		this.className = className;
		this.fieldName = fieldName;
		this.args = args;
	}

	/** The pattern formatted with the arguments, for locale (null: the default locale) */
	public String getMessage(Locale locale) {
		String pattern;
		try {
			pattern = (String) Class.forName(className).getField(fieldName).get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("No message " + className + "." + fieldName, e);
		}
		return new MessageFormat(pattern, (locale == null) ? Locale.getDefault() : locale).format(args);
	}
}

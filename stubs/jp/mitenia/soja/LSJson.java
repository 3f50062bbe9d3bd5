/* Stand-in for the maker's jp.mitenia.soja library (not available): written from its callers in
 * src/main/java, not from the original. */
package jp.mitenia.soja;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Objects to JSON and back (org.json).
 * <p>
 * JSON form: an object (other than a java.* one) becomes a JSON object with the key <code>"class"</code>
 * holding its class name (nested classes with '$') and one key per public, non-static, non-transient
 * field; a Map also puts its entries (keys as strings). Strings, numbers, booleans and null stay as they are
 * (what goes through it: Attributes, SplitImportParams, ImportFileFilter.Params, maps of strings and integers).
 * <code>deserialize</code> makes the named class with its no-arg constructor and sets the fields present
 * (missing ones keep their defaults; other keys go into the object if it is a Map); a JSON object without
 * "class" becomes a LinkedHashMap. E.g. the ImportFileFilter init-param:
 * <pre>
 * {"class":"jp.mitenia.sql4g.console.ImportFileFilter$Params",
 *  "fileItemClassName":"jp.mitenia.sql4g.console.ImportFileItem","headerEncoding":"UTF-8",
 *  "sizeMax":16777216,"fileSizeMax":16777216}
 * </pre>
 */
public class LSJson {
	public static final String CLASS_KEY = "class";

	/** JSON of o, with class names so that {@link #deserialize} gives back its class */
	public static String serialize(Object o) throws JSONException {
		return serialize(o, false);
	}

	/**
	 * JSON of o.
	 * @param isPlain true: without class names (plain data for a browser)
	 */
	public static String serialize(Object o, boolean isPlain) throws JSONException {
		Object json = toJson(o, isPlain);
		return (json instanceof String) ? JSONObject.quote((String) json) : String.valueOf(json);
	}

	/** Object of JSON made by {@link #serialize(Object)} */
	public static Object deserialize(String json) throws JSONException {
		return fromJson(new JSONTokener(json).nextValue(), Object.class);
	}

	private static Object toJson(Object o, boolean isPlain) throws JSONException {
		if (o == null) return JSONObject.NULL;
		if (o instanceof String || o instanceof Number || o instanceof Boolean) return o;
		JSONObject object = new JSONObject();
		if (!isPlain && !o.getClass().getName().startsWith("java.")) object.put(CLASS_KEY, o.getClass().getName());
		try {
			for (Field f : o.getClass().getFields()) {
				if (isDataField(f)) object.put(f.getName(), toJson(f.get(o), isPlain));
			}
		} catch (IllegalAccessException e) {
			throw new JSONException(e);
		}
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				object.put(String.valueOf(e.getKey()), toJson(e.getValue(), isPlain));
			}
		}
		return object;
	}

	private static boolean isDataField(Field f) {
		int m = f.getModifiers();
		return !Modifier.isStatic(m) && !Modifier.isTransient(m) && !Modifier.isFinal(m);
	}

	/** Value of json for a place of type type */
	@SuppressWarnings("unchecked")
	private static Object fromJson(Object json, Class<?> type) throws JSONException {
		if (json == JSONObject.NULL) return null;
		if (json instanceof JSONObject) {
			JSONObject object = (JSONObject) json;
			try {
				Object o = object.has(CLASS_KEY)
						? Class.forName(object.getString(CLASS_KEY)).getDeclaredConstructor().newInstance()
						: new LinkedHashMap<String, Object>();
				for (Iterator<?> keys = object.keys(); keys.hasNext();) {
					String key = (String) keys.next();
					if (key.equals(CLASS_KEY)) continue;
					Field f = findDataField(o.getClass(), key);
					if (f != null) {
						Object value = fromJson(object.get(key), f.getType());
						if (value != null || !f.getType().isPrimitive()) f.set(o, value);
					} else if (o instanceof Map) {
						((Map<String, Object>) o).put(key, fromJson(object.get(key), Object.class));
					}
				}
				return o;
			} catch (ReflectiveOperationException e) {
				throw new JSONException(e);
			}
		}
		// a small number comes as an Integer: Params.sizeMax and fileSizeMax are Long
		if (json instanceof Number && type == Long.class) return ((Number) json).longValue();
		return json;
	}

	private static Field findDataField(Class<?> c, String name) {
		try {
			Field f = c.getField(name);
			return isDataField(f) ? f : null;
		} catch (NoSuchFieldException e) {
			return null;
		}
	}
}

/* Stand-in for the maker's jp.mitenia.data library (not available): written from its callers in
 * src/main/java, not from the original. */
package jp.mitenia.data;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import jp.mitenia.data.exception.DataException;

/**
 * A column of a table: its name, caption, type, sizes, and how it is entered and checked.
 */
public class Column implements Serializable {

	/** Editor used to enter the column's value */
	public enum InputType { NONE, TEXT, PASSWORD, RADIO, BUTTON, COMBOBOX, TEXTAREA, CHECKBOX, HIDDEN }

	public enum Nullable { TRUE, FALSE }

	/** Characters a string value may hold */
	public enum Constraint { NONE, REQUIRED_SINGLE_BYTES_WITHOUT_KANA, REQUIRED_ALPHA_NUMERICS }

	/** Value type; OBJECT for anything else (binary, other) */
	public enum Type { STRING, BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, BIGDECIMAL, BOOLEAN, DATE, TIME, TIMESTAMP, OBJECT }

	public static final String DEFAULT_FORMAT_PATTERN_DATE = "yyyy-MM-dd";
	public static final String DEFAULT_FORMAT_PATTERN_TIME = "HH:mm:ss";
	public static final String DEFAULT_FORMAT_PATTERN_TIMESTAMP = "yyyy-MM-dd HH:mm:ss.SSS";

	private String name;
	private String caption;
	private Type type = Type.STRING;
	private int length;
	private int displaySize;
	private int precision;
	private int scale;
	private boolean nullable = true;
	private Constraint constraint = Constraint.NONE;
	private InputType defaultInputEditor = InputType.TEXT;
	private String defaultInputStyle = "";
	private Class<? extends Code> optionType = null;
	private String defaultValue = "";
	private boolean readOnly = false;

	/** A string column named name */
	public Column(String name) {
		this.name = name;
		this.caption = name;
	}

	/** Column of an entity's field, described by its {@link ITableDef.ColumnDef} if any */
	public Column(Field field) {
		this(field.getName());
		type = toType(field.getType());
		ITableDef.ColumnDef def = field.getAnnotation(ITableDef.ColumnDef.class);
		if (def != null) {
			caption = def.caption();
			defaultInputEditor = def.defaultInputEditor();
			defaultInputStyle = def.defaultInputStyle();
			length = def.length();
			nullable = def.nullable() != Nullable.FALSE;
			constraint = def.stringConstraint();
			if (def.optionType() != Code.class) optionType = def.optionType();
			defaultValue = def.defaultValue();
		}
	}

	/** Column index (1-based) of a JDBC result */
	public Column(ResultSetMetaData meta, int index) throws SQLException {
		this(meta.getColumnLabel(index));
		type = toType(mapToJava(meta.getColumnType(index)));
		precision = meta.getPrecision(index);
		scale = meta.getScale(index);
		displaySize = meta.getColumnDisplaySize(index);
		length = (type == Type.STRING) ? precision : displaySize;
	}

	/** Java class of a java.sql.Types value */
	public static Class<?> mapToJava(int sqlType) {
		switch (sqlType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.CLOB:
			return String.class;
		case Types.TINYINT:
			return Byte.class;
		case Types.SMALLINT:
			return Short.class;
		case Types.INTEGER:
			return Integer.class;
		case Types.BIGINT:
			return Long.class;
		case Types.REAL:
			return Float.class;
		case Types.FLOAT:
		case Types.DOUBLE:
			return Double.class;
		case Types.DECIMAL:
		case Types.NUMERIC:
			return BigDecimal.class;
		case Types.BIT:
		case Types.BOOLEAN:
			return Boolean.class;
		case Types.DATE:
			return java.sql.Date.class;
		case Types.TIME:
			return Time.class;
		case Types.TIMESTAMP:
			return Timestamp.class;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return byte[].class;
		default:
			return Object.class;
		}
	}

	/** SQL type name of a Java class (from {@link #mapToJava}) */
	public static String mapToSQLString(Class<?> javaType) {
		if (javaType == String.class) return "VARCHAR";
		if (javaType == Byte.class) return "TINYINT";
		if (javaType == Short.class) return "SMALLINT";
		if (javaType == Integer.class) return "INTEGER";
		if (javaType == Long.class) return "BIGINT";
		if (javaType == Float.class) return "REAL";
		if (javaType == Double.class) return "DOUBLE";
		if (javaType == BigDecimal.class) return "DECIMAL";
		if (javaType == Boolean.class) return "BOOLEAN";
		if (javaType == java.sql.Date.class) return "DATE";
		if (javaType == Time.class) return "TIME";
		if (javaType == Timestamp.class) return "TIMESTAMP";
		if (javaType == byte[].class) return "BINARY";
		return "OTHER";
	}

	/* type of a class from mapToJava or of an entity field (String, Long) */
	private static Type toType(Class<?> c) {
		if (c == String.class) return Type.STRING;
		if (c == Byte.class) return Type.BYTE;
		if (c == Short.class) return Type.SHORT;
		if (c == Integer.class) return Type.INT;
		if (c == Long.class) return Type.LONG;
		if (c == Float.class) return Type.FLOAT;
		if (c == Double.class) return Type.DOUBLE;
		if (c == BigDecimal.class) return Type.BIGDECIMAL;
		if (c == Boolean.class) return Type.BOOLEAN;
		if (c == java.sql.Date.class) return Type.DATE;
		if (c == Time.class) return Type.TIME;
		if (c == Timestamp.class) return Type.TIMESTAMP;
		return Type.OBJECT;
	}

	/**
	 * Checks a value entered for this column: required, length and constraint.
	 * @throws DataException with the message to show
	 */
	public void validate(String value) throws DataException {
		if (value == null || value.length() == 0) {
			if (!nullable) throw new DataException(caption + "を入力してください。");
			return;
		}
		if (type == Type.STRING && length > 0 && value.length() > length)
			throw new DataException(caption + "は" + length + "文字以内で入力してください。");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (constraint == Constraint.REQUIRED_ALPHA_NUMERICS
					&& !((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')))
				throw new DataException(caption + "は半角英数字で入力してください。");
			if (constraint == Constraint.REQUIRED_SINGLE_BYTES_WITHOUT_KANA && (c < 0x20 || c > 0x7e))
				throw new DataException(caption + "は半角文字（カナを除く）で入力してください。");
		}
	}

	public String getName() { return name; }

	public String getCaption() { return caption; }

	public Type getType() { return type; }

	public void setType(Type type) { this.type = type; }

	public int getLength() { return length; }

	public int getDisplaySize() { return displaySize; }

	public int getPrecision() { return precision; }

	public int getScale() { return scale; }

	public void setNullable(boolean nullable) { this.nullable = nullable; }

	public InputType getDefaultInputEditor() { return defaultInputEditor; }

	public void setDefaultInputEditor(InputType defaultInputEditor) { this.defaultInputEditor = defaultInputEditor; }

	public String getDefaultInputStyle() { return defaultInputStyle; }

	/** Class of the {@link Code} listing the choices (RADIO, COMBOBOX), or null */
	public Class<? extends Code> getOptionType() { return optionType; }

	public String getDefaultValue() { return defaultValue; }

	public boolean isReadOnly() { return readOnly; }

	public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }
}

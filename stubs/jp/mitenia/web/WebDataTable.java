/*
 * Stand-in for the maker's jp.mitenia.web library (not available), written from its callers in SQL4G.
 */
package jp.mitenia.web;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jp.mitenia.data.Column;
import jp.mitenia.data.Row;
import jp.mitenia.data.exception.DataException;

/**
 * A table bound to request parameters named table_row_column.
 * Either over an entity class E (one row, the public fields of E are the columns, see DefaultDialog)
 * or, used raw, over Rows of columns added by addColumns.
 */
public class WebDataTable<E extends Serializable> implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The entity (the single row) of an entity table. */
	public E entity;

	/** The prefix of the request parameters: the page's field name, or "dialog". */
	String name = "table";

	private Class<?> entityClass;
	private ArrayList<Column> columns = new ArrayList<Column>();
	private ArrayList<Row> rows = new ArrayList<Row>();
	private int current = -1;

	/**
	 * @param e the first element, if any, is the entity; the array's component type is the entity class
	 */
	@SafeVarargs
	public WebDataTable(E... e) {
		entityClass = e.getClass().getComponentType();
		if (!entityClass.isInterface() && !Modifier.isAbstract(entityClass.getModifiers())) {
			for (Field f : entityClass.getFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					columns.add(new Column(f));
				}
			}
			setEntity(e.length > 0 ? e[0] : newEntity());
		}
	}

	@SuppressWarnings("unchecked")
	private E newEntity() {
		try {
			return (E) entityClass.newInstance();
		} catch (Exception x) {
			throw new RuntimeException("cannot make " + entityClass.getName(), x);
		}
	}

	/** Takes the entity; its null String fields get their columns' default values. */
	void setEntity(E e) {
		entity = e;
		for (Column c : columns) {
			try {
				Field f = entityClass.getField(c.getName());
				if (f.getType() == String.class && f.get(e) == null && c.getDefaultValue().length() > 0) {
					f.set(e, c.getDefaultValue());
				}
			} catch (Exception x) {
				throw new RuntimeException(x);
			}
		}
	}

	/** Adds string columns (raw use). */
	public void addColumns(String[] names) {
		for (String n : names) {
			columns.add(new Column(n));
		}
	}

	/** Ready for rows (raw use). */
	public void activate() {
		rows.clear();
		current = -1;
	}

	/** Appends an empty row and makes it the current one (raw use). */
	public void appendRow() {
		rows.add(new Row(columns.toArray(new Column[columns.size()])));
		current = rows.size() - 1;
	}

	/** The current row (raw use). */
	public Row getRow() {
		return current < 0 ? null : rows.get(current);
	}

	public Column getColumn(String columnName) throws DataException {
		for (Column c : columns) {
			if (c.getName().equals(columnName)) {
				return c;
			}
		}
		throw new DataException("No such column: " + columnName);
	}

	public String toRequestParameterName(int row, String columnName) {
		return name + "_" + row + "_" + columnName;
	}

	/**
	 * Takes the request parameters of the table's cells into the entity or the rows; absent ones leave the value.
	 * @return true if some parameter was found
	 */
	public boolean checkRequest(HttpServletRequest request) {
		boolean found = false;
		if (entity != null) {
			for (Column c : columns) {
				String v = request.getParameter(toRequestParameterName(0, c.getName()));
				if (v != null) {
					setField(c.getName(), v);
					found = true;
				}
			}
		} else {
			for (int i = 0; i < rows.size(); i++) {
				for (Column c : columns) {
					String v = request.getParameter(toRequestParameterName(i, c.getName()));
					if (v != null) {
						rows.get(i).setValueAsString(c.getName(), v);
						found = true;
					}
				}
			}
		}
		return found;
	}

	/* only String fields are bound: ConsoleDialog.Data (Long nodeId) has no OK button and binds nothing */
	private void setField(String fieldName, String v) {
		try {
			entityClass.getField(fieldName).set(entity, v);
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}

	/** The entity's String value of the column, or null. */
	String getFieldString(String fieldName) {
		try {
			Object v = entityClass.getField(fieldName).get(entity);
			return v == null ? null : v.toString();
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}

	/** The columns of an entity table, in field order. */
	ArrayList<Column> getColumns() {
		return columns;
	}

	/** Checks the entity's shown columns (required, length, characters). */
	void validateEntity() throws IDialogClient.Error {
		for (Column c : columns) {
			Column.InputType t = c.getDefaultInputEditor();
			if (t == Column.InputType.NONE || t == Column.InputType.BUTTON || c.isReadOnly()) {
				continue;
			}
			try {
				c.validate(getFieldString(c.getName()));
			} catch (DataException x) {
				throw new IDialogClient.Error(x.getMessage());
			}
		}
	}
}

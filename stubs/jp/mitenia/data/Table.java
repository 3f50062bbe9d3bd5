/* Stand-in for the maker's jp.mitenia.data library (not available): written from its callers in
 * src/main/java, not from the original. */
package jp.mitenia.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A table of entities (objects whose public fields are the columns).
 */
public class Table<E> implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Sort on a public field of the entities, ascending, nulls first */
	public static class SortKey implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String fieldName;

		public SortKey(String fieldName) {
			this.fieldName = fieldName;
		}
	}

	private final ArrayList<E> entities = new ArrayList<E>();

	@SafeVarargs
	public Table(E... entities) {
		Collections.addAll(this.entities, entities);
	}

	public void appendRow(E entity) {
		entities.add(entity);
	}

	/** Sorts the entities on the keys, the first key first */
	public void sortRows(final SortKey... keys) {
		Collections.sort(entities, new Comparator<E>() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public int compare(E a, E b) {
				try {
					for (SortKey key : keys) {
						Comparable va = (Comparable) a.getClass().getField(key.fieldName).get(a);
						Comparable vb = (Comparable) b.getClass().getField(key.fieldName).get(b);
						int c = (va == null) ? (vb == null ? 0 : -1) : (vb == null ? 1 : va.compareTo(vb));
						if (c != 0) return c;
					}
					return 0;
				} catch (ReflectiveOperationException e) {
					throw new IllegalArgumentException(e);
				}
			}
		});
	}

	/** The entities, in order */
	public List<E> visibleEntities() {
		return entities;
	}
}

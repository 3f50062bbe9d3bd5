/* Stand-in for the maker's jp.mitenia.data library (not available): written from its callers in
 * src/main/java, not from the original. */
package jp.mitenia.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Definition of a table whose rows are entities: their public fields are its columns.
 */
public interface ITableDef {

	/** Describes the column of an entity field (see {@link Column#Column(java.lang.reflect.Field)}) */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface ColumnDef {
		String caption();
		Column.InputType defaultInputEditor() default Column.InputType.TEXT;
		String defaultInputStyle() default "";
		/** maximum length, 0: unlimited */
		int length() default 0;
		Column.Nullable nullable() default Column.Nullable.TRUE;
		Column.Constraint stringConstraint() default Column.Constraint.NONE;
		/** choices; Code.class itself means none */
		Class<? extends Code> optionType() default Code.class;
		String defaultValue() default "";
	}
}

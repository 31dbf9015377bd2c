/*
 * Marks a public field as a column; defaults are lazy, not a key, and no cascade.
 */
package com.selvevio.android.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DbColumn {
	boolean lazy() default true;
	boolean primaryKey() default false;
	boolean cascadeDelete() default false;
	boolean cascadeSetNull() default false;
}

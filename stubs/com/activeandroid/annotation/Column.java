/*
 * Stand-in for the ActiveAndroid library (com.activeandroid), which no registry serves:
 * marks a Model field as a table column.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /**
     * Required here; the library defaults it to empty and then uses the field name.
     */
    String name();

    boolean unique() default false;

    boolean notNull() default false;
}

/*
 * Marks a field or method that the revision diff mapper in RevisionReader leaves out of
 * serialization, so it never shows as a change.
 */
package br.com.ralronex.audit.reader;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DiffRevisionIgnore {
}

/*
 * Field annotation that lists properties of the field's value to leave out of revision diffs; an
 * empty list ignores nothing.
 */
package br.com.ralronex.audit.reader;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DiffRevisionIgnoreProperties {
    String[] value() default {};
}

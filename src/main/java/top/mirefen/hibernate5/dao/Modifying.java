/*
 * Marker annotation for methods, with no attributes, kept at runtime so it can be read through
 * reflection.
 */
package top.mirefen.hibernate5.dao;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Modifying {
}

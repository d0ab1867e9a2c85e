/*
 * Runtime-retained type annotation handled by DaoBeanBuilder as a BeanBuilder<Dao>; @Inherited
 * applies only to class inheritance.
 */
package top.mirefen.hibernate6.dao;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface Dao {

}

/*
 * Turns each @Dao interface into a bean backed by a JDK proxy. The entity class is read from the
 * interface's first generic superinterface, then loaded. It must carry @Table or @Entity before
 * DaoInvocationHandler receives both the interface and the entity class.
 */
package top.mirefen.hibernate6.dao;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.lang.reflect.Proxy;
import java.lang.reflect.Type;

import org.noear.solon.core.BeanBuilder;
import org.noear.solon.core.BeanWrap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoBeanBuilder implements BeanBuilder<Dao> {
    private static final Logger log = LoggerFactory.getLogger(DaoBeanBuilder.class);

    @Override
    public void doBuild(Class<?> clz, BeanWrap bw, Dao anno) throws Throwable {
        if (!clz.isInterface())
            throw new IllegalArgumentException("@Dao 只能作用在接口上，当前：" + clz.getName());
        // Only the first listed superinterface is read, so HibernateDao<E> must come first in the
        // extends clause.
        Type[] interfaces = clz.getGenericInterfaces();
        Type type = interfaces[0];
        String className = getEntityClassName(type.getTypeName(), clz.getName());

        Class<?> entityClass = Class.forName(className);
        if (!entityClass.isAnnotationPresent(Table.class) && !entityClass.isAnnotationPresent(Entity.class))
            throw new IllegalStateException("缺少@Table/@Entity注解，HibernateDao设置的泛型类必须是映射实体类，" +
                    "当前类：" + entityClass.getName() + " 所在的接口：" + clz.getName());

        log.debug("dao interface: {}", className);

        // Dao 代理
        Object proxyInstance = Proxy.newProxyInstance(
                this.getClass().getClassLoader(),
                new Class<?>[]{clz},
                new DaoInvocationHandler(clz, entityClass)
        );

        // The proxy itself becomes the bean instance held by the wrapper.
        bw.rawSet(proxyInstance);
    }

    private String getEntityClassName(String name, String interfaceName) {
        // A raw HibernateDao has no type argument, so its name lacks the closing ">" and is
        // rejected.
        if (!name.endsWith(">"))
            throw new IllegalStateException("HibernateDao必须设置好映射泛型实体类，例如：UserDao extends HibernateDao<UserEntity>，" +
                    "当前接口：" + interfaceName);
        // Drops the prefix "top.mirefen.hibernate6.dao.HibernateDao<", then the
        // trailing ">". For example, "…HibernateDao<com.app.User>" gives "com.app.User".
        String substring = name.substring(HibernateDao.class.getName().length() + 1);
        return substring.substring(0, substring.length() - 1);
    }
}

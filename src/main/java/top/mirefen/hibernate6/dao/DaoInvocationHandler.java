/*
 * Backs every DAO proxy: invoke sends each call either to a built-in handler looked up by method
 * name, for methods declared on HibernateDao, or to templateQuery for any other method.
 * templateQuery renders SQL by the id "DaoSimpleName.methodName" from the SessionTemplate bean and
 * runs it as a native query. All handlers use the current session of the SessionFactory bean. When
 * HibernateTranInterceptor.tranNumber.get() is non-null, the call joins that running transaction.
 * Otherwise invoke wraps the single call in its own transaction, committing on success and rolling
 * back on any throwable.
 */
package top.mirefen.hibernate6.dao;

import jakarta.persistence.Parameter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.query.NativeQuery;
import org.noear.solon.Solon;

import top.mirefen.hibernate6.template.SessionTemplate;
import top.mirefen.hibernate6.transaction.HibernateTranInterceptor;
import top.mirefen.ste.template.TemplateContext;

public class DaoInvocationHandler implements InvocationHandler {
    private final Class<?> daoClass;
    private final Class<?> entityClass;
    /**
     * Built-in behaviour for HibernateDao methods, keyed by method name alone, so overloads that
     * share a name share one handler; filled once in the constructor and only read afterwards.
     */
    private final Map<String, QueryHandler> handlers = new HashMap<>();

    public DaoInvocationHandler(Class<?> daoClass, Class<?> entityClass) {
        this.daoClass = daoClass;
        this.entityClass = entityClass;
        // Entity query on the fully qualified class name, for example "from example.User" for
        // User; countAll prefixes it to form "select count(*) from example.User".
        String hql = "from " + entityClass.getName();
        handlers.put("findAll", (method, args) -> getSession().createQuery(hql, entityClass).list());
        // Session.get returns null when no row has that id; findById passes that null back, and
        // isExistsById and deleteById test for it.
        handlers.put("findById", (method, args) -> getSession().get(entityClass, args[0]));
        handlers.put("saveOrUpdate", (method, args) -> saveOrUpdate(args[0]));
        handlers.put("saveAll", (method, args) -> saveAll((List<?>) args[0]));
        // Flushing sends the pending inserts and updates to the database now, before commit; the
        // argument list itself is returned.
        handlers.put("saveAllAndFlush", (method, args) -> {
            saveAll((List<?>) args[0]);
            getSession().flush();
            return args[0];
        });
        handlers.put("delete", (method, args) -> delete(args[0]));
        // Returns 0 when the id has no row and 1 after deleting it, so two calls with one id give
        // 1 and then 0.
        handlers.put("deleteById", (method, args) -> {
            Object entity = getSession().get(entityClass, args[0]);
            if (entity == null)
                return 0;
            delete(entity);
            return 1;
        });
        handlers.put("deleteAll", (method, args) -> {
            for (Object entity : (List<?>) args[0])
                delete(entity);
            return null;
        });
        handlers.put("isExistsById", (method, args) -> getSession().get(entityClass, args[0]) != null);
        handlers.put("countAll", (method, args) -> getSession().createQuery("select count(*) " + hql, Long.class).getSingleResult());
        handlers.put("flush", (method, args) -> {
            getSession().flush();
            return null;
        });
        handlers.put("getSession", (method, args) -> getSession());
    }

    /**
     * Object methods are answered from the proxy's identity without touching a session, so equals,
     * hashCode and toString need no database; toString gives the DAO interface name, "@" and the
     * identity hash in hex.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return switch (method.getName()) {
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                default -> daoClass.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
            };
        }
        // Methods declared on HibernateDao use the handler map; every other method, such as
        // UserDao.findByName, becomes a SQL-template query.
        QueryHandler handler = method.getDeclaringClass() == HibernateDao.class ? handlers.get(method.getName()) : this::templateQuery;
        // A non-null tranNumber means an outer transaction is running; the call joins it and
        // leaves commit or rollback to the outer code.
        if (HibernateTranInterceptor.tranNumber.get() != null)
            return handler.doQuery(method, args);

        // 不在 @Tran 方法中，单独开启事务
        Transaction transaction = getSession().beginTransaction();
        try {
            Object result = handler.doQuery(method, args);
            transaction.commit();
            return result;
        } catch (Throwable e) {
            // Rollback is skipped once the transaction is no longer active; the original throwable
            // is then rethrown unchanged.
            if (transaction.isActive())
                transaction.rollback();
            throw e;
        }
    }

    private Session getSession() {
        return Solon.context().getBean(SessionFactory.class).getCurrentSession();
    }

    private Object saveOrUpdate(Object entity) {
        getSession().saveOrUpdate(entity);
        return entity;
    }

    private Object saveAll(List<?> entities) {
        for (Object entity : entities)
            saveOrUpdate(entity);
        return entities;
    }

    private Object delete(Object entity) {
        Session session = getSession();
        // remove needs an instance managed by this session; an entity loaded or saved in another
        // session is merged first, and its managed copy is removed.
        session.remove(session.contains(entity) ? entity : session.merge(entity));
        return null;
    }

    private Object templateQuery(Method method, Object[] args) {
        TemplateContext context = new TemplateContext();
        // Parameter.getName gives the declared names only when the class is compiled with
        // -parameters, and arg0, arg1 and so on otherwise; these names are the keys that the SQL's
        // :name parameters are bound from.
        java.lang.reflect.Parameter[] parameters = method.getParameters();
        for (int i = 0; i < parameters.length; i++)
            context.put(parameters[i].getName(), args[i]);
        // The template id is the DAO's simple name plus the method name, for example
        // "UserDao.updateAge".
        String id = daoClass.getSimpleName() + "." + method.getName();
        String sql = Solon.context().getBean(SessionTemplate.class).renderSql(id, context);

        // Only an exact List return type counts as a list; for List<User> the element type User is
        // what decides the query type.
        boolean isList = method.getReturnType() == List.class;
        Type resultType = method.getGenericReturnType();
        if (isList && resultType instanceof ParameterizedType parameterized)
            resultType = parameterized.getActualTypeArguments()[0];
        boolean isModifying = method.isAnnotationPresent(Modifying.class);
        // Rows are mapped to the entity only for a non-modifying method that returns the entity or
        // a list of it; anything else runs as an untyped native query.
        NativeQuery<?> query = resultType == entityClass && !isModifying
                ? getSession().createNativeQuery(sql, entityClass) : getSession().createNativeQuery(sql);
        // Each named parameter in the rendered SQL is bound from the context entry of the same
        // name, so values travel as bind parameters and never become SQL text.
        for (Parameter<?> parameter : query.getParameters())
            query.setParameter(parameter.getName(), context.get(parameter.getName()));

        if (isModifying) {
            int count = query.executeUpdate();
            // Returns the affected row count, for example 2 from updateAge when two rows match, or
            // null for a void method.
            return method.getReturnType() == void.class ? null : count;
        }
        // uniqueResult gives null when no row matches and throws when more than one does.
        return isList ? query.getResultList() : query.uniqueResult();
    }
}

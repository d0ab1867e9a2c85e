/*
 * Intercepts every SessionFactory call made on the proxy built by HibernateConfiguration. While
 * HibernateTranInterceptor.tranNumber holds a value for the current thread, calls that open a
 * Session, EntityManager or StatelessSession return one of each kind, kept in a thread-local list.
 * Each one is opened and has its transaction begun on first use. Other calls, and all calls
 * outside that state, go straight to the real factory.
 */
package top.mirefen.hibernate6.config;

import jakarta.persistence.EntityManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;

import top.mirefen.hibernate6.transaction.HibernateTranInterceptor;

public class SessionFactoryInvocationHandler implements InvocationHandler {
    private final SessionFactory sessionFactory;
    /**
     * Shared by all handler instances; each thread's list holds the resources opened during its
     * transaction, and this class only adds to it.
     */
    public static final ThreadLocal<List<Object>> threadLocal = ThreadLocal.withInitial(ArrayList::new);

    public SessionFactoryInvocationHandler(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Matches openSession and getCurrentSession; in both cases a new Session comes from
        // openSession, never from the factory's current-session context.
        if (method.getName().startsWith("openSession") || method.getName().startsWith("getCurrent")) {
            if (HibernateTranInterceptor.tranNumber.get() != null) {
                Session session = get(Session.class);
                if (session == null) {
                    session = sessionFactory.openSession();
                    session.getTransaction().begin();
                    set(session);
                }
                return session;
            }
        } else if (method.getName().startsWith("createEn")) {
            if (HibernateTranInterceptor.tranNumber.get() != null) {
                // A cached Hibernate Session is itself an EntityManager, so it satisfies this
                // lookup and is returned instead of a new one.
                EntityManager entityManager = get(EntityManager.class);
                if (entityManager == null) {
                    entityManager = (EntityManager) invoke(method, args);
                    entityManager.getTransaction().begin();
                    set(entityManager);
                }
                return entityManager;
            }
        } else if (method.getName().startsWith("openSta")) {
            if (HibernateTranInterceptor.tranNumber.get() != null) {
                StatelessSession statelessSession = get(StatelessSession.class);
                if (statelessSession == null) {
                    statelessSession = (StatelessSession) invoke(method, args);
                    statelessSession.getTransaction().begin();
                    set(statelessSession);
                }
                return statelessSession;
            }
        }
        return invoke(method, args);
    }

    /**
     * Unwraps InvocationTargetException so callers see the factory's own exception rather than the
     * reflection wrapper.
     */
    private Object invoke(Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(sessionFactory, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }


    /**
     * Returns the first cached object whose class is assignable to clazz, or null when none is.
     */
    private <T> T get(Class<T> clazz) {
        for (Object o : threadLocal.get()) {
            if (clazz.isAssignableFrom(o.getClass()))
                return (T) o;
        }
        return null;
    }

    private void set(Object o) {
        threadLocal.get().add(o);
    }
}

/*
 * Wraps an intercepted method call in a per-thread Hibernate transaction scope. A thread-local
 * counter tracks how deeply these calls are nested. Only the outermost call commits, and only when
 * it succeeds; any level that catches an exception rolls back. Commit and rollback both walk the
 * list of Session, EntityManager or StatelessSession objects in
 * SessionFactoryInvocationHandler.threadLocal, finish each transaction that is still active, close
 * each object and then clear the list.
 */
package top.mirefen.hibernate6.transaction;

import java.util.List;

import jakarta.persistence.EntityManager;

import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.noear.solon.core.aspect.Interceptor;
import org.noear.solon.core.aspect.Invocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.mirefen.hibernate6.config.SessionFactoryInvocationHandler;

public class HibernateTranInterceptor implements Interceptor {
    private static final Logger log = LoggerFactory.getLogger(HibernateTranInterceptor.class);

    // 当前线程中事务的嵌套次数
    public static final ThreadLocal<Integer> tranNumber = new ThreadLocal<>();

    @Override
    public Object doIntercept(Invocation inv) throws Throwable {
        // Example: the outer call sets 0, an inner call raises it to 1, the inner return brings it
        // back to 0, and the outer return removes it and commits.
        if (tranNumber.get() == null)
            tranNumber.set(0);
        else
            tranNumber.set(tranNumber.get() + 1);

        Object result = null;
        try {
            result = inv.invoke();
            // Only the outermost level commits; inner levels just step the counter back so their
            // work joins the outer transaction.
            if (tranNumber.get() == 0) {
                // 在事务过程中没有发生异常，说明该事务执行成功，这里提交一次事务
                tranNumber.remove();
                // 没有异常，提交事务
                commit();
            } else
                tranNumber.set(tranNumber.get() - 1);
            return result;
        } catch (Throwable e) {
            // 存在异常，提交回滚；嵌套调用只退回一层计数
            if (tranNumber.get() == null || tranNumber.get() == 0)
                tranNumber.remove();
            else
                tranNumber.set(tranNumber.get() - 1);
            // Rollback runs at whichever level catches the exception, nested levels included, and
            // the exception is then rethrown unchanged.
            rollback();
            throw e;
        }
    }

    private void commit() {
        List<Object> list = SessionFactoryInvocationHandler.threadLocal.get();
        for (Object o : list) {
            // Session is tested before EntityManager because in Hibernate 6 Session extends
            // EntityManager and would otherwise fall into that branch.
            if (Session.class.isAssignableFrom(o.getClass())) {
                Session session = (Session) o;
                if (session.getTransaction().isActive())
                    session.getTransaction().commit();
                // Closed whether or not a transaction was active, so every object gathered on the
                // thread is released.
                session.close();
            } else if (EntityManager.class.isAssignableFrom(o.getClass())) {
                EntityManager entityManager = (EntityManager) o;
                if (entityManager.getTransaction().isActive())
                    entityManager.getTransaction().commit();
                entityManager.close();
            } else if (StatelessSession.class.isAssignableFrom(o.getClass())) {
                StatelessSession statelessSession = (StatelessSession) o;
                if (statelessSession.getTransaction().isActive())
                    statelessSession.getTransaction().commit();
                statelessSession.close();
            }
        }
        // Removing this thread's list means the next outermost call starts without the objects
        // already closed here.
        SessionFactoryInvocationHandler.threadLocal.remove();
    }

    private void rollback() {
        List<Object> list = SessionFactoryInvocationHandler.threadLocal.get();
        for (Object o : list) {
            if (Session.class.isAssignableFrom(o.getClass())) {
                Session session = (Session) o;
                if (session.getTransaction().isActive()) {
                    // Rollback errors are only logged, so the remaining objects are still rolled
                    // back and closed and the original exception still propagates.
                    try {
                        session.getTransaction().rollback();
                    } catch (Exception e) {
                        log.warn("回滚事务异常：", e);
                    }
                }
                session.close();
            } else if (EntityManager.class.isAssignableFrom(o.getClass())) {
                EntityManager entityManager = (EntityManager) o;
                if (entityManager.getTransaction().isActive()) {
                    try {
                        entityManager.getTransaction().rollback();
                    } catch (Exception e) {
                        log.warn("回滚事务异常：", e);
                    }
                }
                entityManager.close();
            } else if (StatelessSession.class.isAssignableFrom(o.getClass())) {
                StatelessSession statelessSession = (StatelessSession) o;
                if (statelessSession.getTransaction().isActive()) {
                    try {
                        statelessSession.getTransaction().rollback();
                    } catch (Exception e) {
                        log.warn("回滚事务异常：", e);
                    }
                }
                statelessSession.close();
            }
        }
        SessionFactoryInvocationHandler.threadLocal.remove();
    }
}

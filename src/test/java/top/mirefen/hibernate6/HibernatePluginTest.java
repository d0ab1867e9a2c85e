/*
 * Integration tests that start the sample application once and then check transaction nesting
 * through the @Tran-annotated TranRunner. They also cover the DAO's built-in methods inside and
 * outside a transaction, and its SQL-template methods. Every test starts from an empty table
 * because clean deletes all rows before it. The DAO and SessionFactory come from the Solon
 * context, so calls go through the proxy and the interceptor.
 */
package top.mirefen.hibernate6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.noear.solon.Solon;
import org.noear.solon.annotation.Component;
import org.noear.solon.data.annotation.Tran;

import example.ExampleApp;
import example.User;
import example.UserDao;

public class HibernatePluginTest {
    private static SessionFactory sessionFactory;
    private static UserDao userDao;
    private static TranRunner tran;

    @Component
    public static class TranRunner {
        @Tran
        public void run(Runnable work) {
            work.run();
        }
    }

    @BeforeClass
    public static void start() {
        Solon.start(ExampleApp.class, new String[0]);
        sessionFactory = Solon.context().getBean(SessionFactory.class);
        userDao = Solon.context().getBean(UserDao.class);
        // The instance comes from the context so that calls to run pass through the @Tran
        // interceptor.
        tran = Solon.context().beanMake(TranRunner.class).get();
    }

    @Before
    public void clean() {
        // Runs outside any transaction, so the handler wraps the whole delete in one transaction
        // of its own.
        userDao.deleteAll(userDao.findAll());
    }

    @Test
    public void transaction() {
        List<Session> sessions = new ArrayList<>();
        tran.run(() -> {
            Session session = sessionFactory.openSession();
            // Inside @Tran, openSession is expected to return the session already bound to the
            // transaction, the one getCurrentSession gives.
            assertSame(session, sessionFactory.getCurrentSession());
            // The inner run joins the outer transaction: it shares the session, and the
            // transaction is still active after the inner call returns.
            tran.run(() -> {
                userDao.saveOrUpdate(new User("甲", 1));
                sessions.add(sessionFactory.getCurrentSession());
            });
            assertSame(session, sessions.get(0));
            assertTrue(session.getTransaction().isActive());
            sessions.add(session);
        });
        // Once the outermost run ends, its session is closed and the one save is committed.
        assertFalse(sessions.get(1).isOpen());
        assertEquals(1, userDao.countAll());

        // The inner call finishes, but the outer one throws, so the inner save is rolled back with
        // it.
        assertThrows(IllegalStateException.class, () -> tran.run(() -> {
            tran.run(() -> userDao.saveOrUpdate(new User("乙", 1)));
            throw new IllegalStateException("回滚");
        }));
        // An inner failure rolls back the outer save as well, and the exception reaches the
        // caller.
        assertThrows(IllegalStateException.class, () -> tran.run(() -> {
            userDao.saveOrUpdate(new User("丙", 1));
            tran.run(() -> {
                throw new IllegalStateException("回滚");
            });
        }));
        assertEquals(1, userDao.countAll());

        // The outer code catches the inner failure and then saves another user; the count of 2
        // (the first user plus the later one) shows the inner save was undone while the outer
        // commit still went through.
        tran.run(() -> {
            try {
                tran.run(() -> {
                    userDao.saveOrUpdate(new User("丁", 1));
                    throw new IllegalStateException("回滚");
                });
            } catch (IllegalStateException e) {
                userDao.saveOrUpdate(new User("戊", 1));
            }
        });
        assertEquals(2, userDao.countAll());
        assertEquals(1, userDao.findByName("戊").size());
    }

    @Test
    public void factoryExceptionsPassThrough() {
        // The factory's own exception type reaches the caller unchanged.
        assertThrows(HibernateException.class, () -> sessionFactory.getFilterDefinition("none"));
    }

    @Test
    public void daoOutsideTran() {
        // Outside @Tran, each DAO call commits on its own; the returned object is the one passed
        // in, now with its generated id.
        User a = userDao.saveOrUpdate(new User("a", 1));
        assertNotNull(a.id);
        List<User> more = List.of(new User("b", 2), new User("c", 3));
        assertSame(more, userDao.saveAll(more));
        userDao.saveAllAndFlush(List.of(new User("d", 4)));
        // Four rows: a, b, c and d.
        assertEquals(4, userDao.countAll());
        assertEquals(4, userDao.findAll().size());
        assertEquals("a", userDao.findById(a.id).name);
        assertNull(userDao.findById(-1L));
        assertTrue(userDao.isExistsById(a.id));

        a.age = 10;
        userDao.saveOrUpdate(a);
        assertEquals(10, userDao.findById(a.id).age);
        userDao.delete(a);
        assertFalse(userDao.isExistsById(a.id));
        assertEquals(1, userDao.deleteById(more.get(0).id));
        assertEquals(0, userDao.deleteById(more.get(0).id));
        userDao.deleteAll(userDao.findAll());
        assertEquals(0, userDao.countAll());

        // A null element makes the save fail partway; since the whole saveAll call is one
        // transaction, the earlier "e" is rolled back too, as the count of 0 shows.
        assertThrows(RuntimeException.class, () -> userDao.saveAll(Arrays.asList(new User("e", 5), null)));
        assertEquals(0, userDao.countAll());
        // equals and toString are answered by the proxy itself, with no database call.
        assertTrue(userDao.equals(userDao));
        assertTrue(userDao.toString().startsWith(UserDao.class.getName()));
    }

    @Test
    public void daoInsideTran() {
        // Every DAO call here joins the one outer transaction and shares its session.
        tran.run(() -> {
            userDao.saveAll(List.of(new User("a", 1), new User("b", 2)));
            userDao.flush();
            assertSame(sessionFactory.getCurrentSession(), userDao.getSession());
            assertEquals(2, userDao.countAll());
            userDao.deleteAll(userDao.findAll());
            assertEquals(0, userDao.countAll());
        });
    }

    @Test
    public void daoTemplateMethods() {
        // Three users, two of whom share a name.
        userDao.saveAll(List.of(new User("张三", 1), new User("李四", 2), new User("张三", 3)));
        assertEquals(2, userDao.updateAge("张三", 40));
        List<User> found = userDao.findByName("张三");
        assertEquals(2, found.size());
        assertEquals(40, found.get(0).age);
        // A name containing quotes is bound as a value, so it matches no row instead of changing
        // the WHERE clause.
        assertTrue(userDao.findByName("x' or '1'='1").isEmpty());
    }
}

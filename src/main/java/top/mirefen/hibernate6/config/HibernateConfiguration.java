/*
 * Collects Hibernate settings and entity classes, then builds a SessionFactory from them. Entities
 * come from package scans or from explicit classes, and each is registered both as a class and by
 * name in the parent's metadata sources. buildSessionFactory requires a DataSource under
 * AvailableSettings.DATASOURCE. It also sets thread-bound session context and the Solon connection
 * provider, and returns a proxy whose SessionFactoryInvocationHandler ties sessions to the running
 * transaction. A static flag blocks a second constructor call, so only one instance can be created
 * per loaded class.
 */
package top.mirefen.hibernate6.config;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.noear.solon.core.util.ResourceUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HibernateConfiguration extends Configuration {
    private static final Logger log = LoggerFactory.getLogger(HibernateConfiguration.class);
    /**
     * Set by the first constructor call and never reset here, so any later construction fails.
     */
    private static boolean isInit = false;
    public static DataSource dataSource;

    public HibernateConfiguration() {
        if (isInit)
            throw new IllegalArgumentException("HibernateConfiguration已经初始化，不支持多数据源！");
        isInit = true;
    }


    /**
     * Appends ".*" when it is missing, so "com.app.entity" is scanned as "com.app.entity.*", and
     * registers every class the Solon scan returns; a null array is ignored.
     */
    public HibernateConfiguration addScanPackage(String... basePackage) {
        if (basePackage != null) {
            for (String pack : basePackage) {
                if (!pack.endsWith(".*"))
                    pack += ".*";
                Collection<Class<?>> classes = ResourceUtil.scanClasses(pack);
                for (Class<?> clazz : classes)
                    addAnnotatedClass(clazz);
            }
        }
        return this;
    }

    public HibernateConfiguration addAnnotatedClass(Class<?>... entityClass) {
        if (entityClass != null) {
            for (Class<?> entity : entityClass)
                addAnnotatedClass(entity);
        }
        return this;
    }

    /**
     * Stores the DataSource in the properties map, where buildSessionFactory checks for it; null
     * leaves any earlier value in place.
     */
    public HibernateConfiguration setDataSource(DataSource dataSource) {
        if (dataSource != null)
            getProperties().put(AvailableSettings.DATASOURCE, dataSource);
        return this;
    }

    /**
     * Merges entries into the current properties instead of replacing them, so later keys
     * overwrite earlier ones and null adds nothing.
     */
    @Override
    public HibernateConfiguration setProperties(Properties properties) {
        if (properties != null)
            properties.entrySet().forEach(obj ->
                    getProperties().put(obj.getKey(), obj.getValue())
            );
        return this;
    }

    /**
     * Registers the class with the parent and also by name in the parent's metadata sources.
     */
    @Override
    public HibernateConfiguration addAnnotatedClass(Class annotatedClass) {
        super.addAnnotatedClass(annotatedClass);
        addAnnotatedClassName(annotatedClass);
        return this;
    }

    public HibernateConfiguration addAnnotatedClassName(Class<?> clazz) {
        return addAnnotatedClassName(clazz.getName());
    }

    /**
     * Reads the parent's private metadataSources field by reflection; any failure, such as the
     * field not being found, is rethrown wrapped in RuntimeException.
     */
    public HibernateConfiguration addAnnotatedClassName(String className) {
        try {
            Field field = Configuration.class.getDeclaredField("metadataSources");
            field.setAccessible(true);
            MetadataSources metadataSources = (MetadataSources) field.get(this);
            metadataSources.addAnnotatedClassName(className);
            return this;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public SessionFactory buildSessionFactory() throws HibernateException {
        Object datasource = getProperties().get(AvailableSettings.DATASOURCE);
        if (datasource == null)
            throw new IllegalArgumentException("还未配置数据源：AvailableSettings.DATASOURCE: " + AvailableSettings.DATASOURCE);
        if (DataSource.class.isAssignableFrom(datasource.getClass()) == false)
            throw new IllegalArgumentException(AvailableSettings.DATASOURCE + " 不是数据源: " + datasource);

        // Always overrides any caller value, so getCurrentSession is bound to the calling thread.
        getProperties().put(Environment.CURRENT_SESSION_CONTEXT_CLASS, "thread");
        // Connection ConnectionProvider
        if (!getProperties().containsKey(Environment.CONNECTION_PROVIDER)) {
            // A provider set by the caller is kept; otherwise connections come from the configured
            // DataSource through SolonDatasourceConnectionProviderImpl.
            getProperties().put(Environment.CONNECTION_PROVIDER, new SolonDatasourceConnectionProviderImpl());
        }
        return build();
    }

    private SessionFactory build() {
        log.debug("Building session factory using internal StandardServiceRegistryBuilder");
        // Settings must be applied before the registry is built, since the registry only sees what
        // the builder holds at build time.
        getStandardServiceRegistryBuilder().applySettings(getProperties());
        final StandardServiceRegistry serviceRegistry = getStandardServiceRegistryBuilder().build();
        try {
            SessionFactory sessionFactory = buildSessionFactory(serviceRegistry);

            // sessionFactory 代理
            Object instance = Proxy.newProxyInstance(
                    this.getClass().getClassLoader(),
                    new Class<?>[]{SessionFactory.class},
                    new SessionFactoryInvocationHandler(sessionFactory)
            );

            // Callers get the proxy, which exposes only the SessionFactory interface, so a cast to
            // the concrete factory class fails.
            return (SessionFactory) instance;
        } catch (Throwable t) {
            // Closing the registry on any failure releases the services it started before the
            // error is rethrown.
            serviceRegistry.close();
            throw t;
        }
    }

    /**
     * Stores a Boolean under the key "hibernate.show_sql".
     */
    public HibernateConfiguration setShowSql(boolean showSql) {
        getProperties().put("hibernate.show_sql", showSql);
        return this;
    }
}

/*
 * Builds a Hibernate SessionFactory from one data source and a set of annotated entity classes,
 * using fluent setters that each return this. Entity classes come from explicit calls or package
 * scans and all go through the overriding addAnnotatedClass. That method registers them with the
 * superclass and also adds their names, by reflection, to the superclass's private
 * metadataSources. Properties build up in getProperties() until buildSessionFactory checks the
 * data source and fills in the session context and connection provider. It then builds a service
 * registry and wraps the resulting factory in a JDK proxy handled by
 * SessionFactoryInvocationHandler.
 */
package top.mirefen.hibernate5.config;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.internal.CoreLogging;
import org.hibernate.internal.CoreMessageLogger;
import org.noear.solon.core.util.ResourceUtil;

public class HibernateConfiguration extends Configuration {
    private static final CoreMessageLogger log = CoreLogging.messageLogger(HibernateConfiguration.class);
    /**
     * Set by the first constructor call and never cleared, so a second instance throws even after
     * the first is discarded.
     */
    private static boolean isInit = false;

    public HibernateConfiguration() {
        if (isInit)
            throw new IllegalArgumentException("hibernate已经初始化，不支持多数据源！");
        isInit = true;
    }

    /* ----------------添加实体类-------开始--------------*/
    // 扫描包
    public HibernateConfiguration addScanPackage(String... basePackage) {
        if (basePackage != null) {
            for (String pack : basePackage) {
                // A bare package such as com.x becomes com.x.* before scanning, while a name
                // already ending in .* is used as is.
                if (!pack.endsWith(".*"))
                    pack += ".*";
                Collection<Class<?>> classes = ResourceUtil.scanClasses(pack);
                for (Class<?> clazz : classes) {
                    // With a single Class argument this resolves to the non-varargs override
                    // below, so scanned classes are also registered by name.
                    addAnnotatedClass(clazz);
                }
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

    /* ------------设置属性-------开始--------*/
    // 设置数据源
    public HibernateConfiguration setDataSource(DataSource dataSource) {
        if (dataSource != null)
            getProperties().put("hibernate.connection.datasource", dataSource);
        return this;
    }

    @Override
    public HibernateConfiguration setProperties(Properties properties) {
        if (properties != null)
            properties.entrySet().forEach(obj -> {
                getProperties().put(obj.getKey(), obj.getValue());
            });
        return this;
    }

    @Override
    public HibernateConfiguration addAnnotatedClass(Class annotatedClass) {
        super.addAnnotatedClass(annotatedClass);
        addAnnotatedClassName(annotatedClass);
        return this;
    }

    public HibernateConfiguration addAnnotatedClassName(Class<?> clazz) {
        return addAnnotatedClassName(clazz.getName());
    }

    // 添加带注解的实体类的名称
    public HibernateConfiguration addAnnotatedClassName(String className) {
        try {
            // metadataSources is a private field of Configuration, and any reflection failure,
            // such as a missing field, is rethrown unchecked.
            Field field = Configuration.class.getDeclaredField("metadataSources");
            field.setAccessible(true);
            MetadataSources metadataSources = (MetadataSources) field.get(this);

            metadataSources.addAnnotatedClassName(className);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    @Override
    public SessionFactory buildSessionFactory() throws HibernateException {
        Object datasource = getProperties().get("hibernate.connection.datasource");
        if (datasource == null)
            throw new IllegalArgumentException("还未配置数据源：AvailableSettings.DATASOURCE: hibernate.connection.datasource");
        if (!DataSource.class.isAssignableFrom(datasource.getClass()))
            throw new IllegalArgumentException("hibernate.connection.datasource 不是数据源: " + datasource);

        /* ------------------------设置连接提供者-----------------------*/
        getProperties().put("hibernate.current_session_context_class", "thread");
        // A provider supplied by the caller wins; otherwise a new
        // SolonDatasourceConnectionProviderImpl instance is stored directly as the value, and it
        // reads the data source from these same settings.
        if (!getProperties().containsKey("hibernate.connection.provider_class"))
            getProperties().put("hibernate.connection.provider_class", new SolonDatasourceConnectionProviderImpl());

        return build();
    }

    private SessionFactory build() {
        log.debug("Building session factory using internal StandardServiceRegistryBuilder");
        StandardServiceRegistryBuilder registryBuilder = getStandardServiceRegistryBuilder();

        // Applied after buildSessionFactory has added its defaults, so the registry sees the data
        // source, context class and provider together.
        registryBuilder.applySettings(getProperties());

        final StandardServiceRegistry serviceRegistry = registryBuilder.build();
        try {
            SessionFactory sessionFactory = buildSessionFactory(serviceRegistry);
            // Callers receive a proxy that implements only SessionFactory, so casting the result
            // to an implementation class fails.
            Object instance = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{SessionFactory.class}, new SessionFactoryInvocationHandler(sessionFactory));
            return (SessionFactory) instance;
        } catch (Throwable t) {
            // Closing the registry on any failure releases the services it already started before
            // the error propagates.
            serviceRegistry.close();
            throw t;
        }
    }


    public HibernateConfiguration setShowSql(boolean showSql) {
        getProperties().put("hibernate.show_sql", showSql);
        return this;
    }

}

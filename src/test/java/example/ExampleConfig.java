/*
 * Supplies the two beans that the DAO layer looks up from the Solon context. One is a
 * SessionFactory over an in-memory H2 database, whose schema Hibernate creates from the entities
 * in package example. The other is a SessionTemplate loaded from example/sql.xml, which holds
 * template SQL such as UserDao.updateAge.
 */
package example;

import java.util.Properties;

import org.h2.jdbcx.JdbcDataSource;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.noear.solon.annotation.Bean;
import org.noear.solon.annotation.Configuration;

import top.mirefen.hibernate6.config.HibernateConfiguration;
import top.mirefen.hibernate6.template.DefaultSessionTemplate;
import top.mirefen.hibernate6.template.SessionTemplate;

@Configuration
public class ExampleConfig {
    @Bean
    public SessionFactory sessionFactory() {
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so data outlives each session.
        dataSource.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
        Properties properties = new Properties();
        // "create" drops and recreates the tables when the factory is built.
        properties.put(AvailableSettings.HBM2DDL_AUTO, "create");
        return new HibernateConfiguration()
                .addScanPackage("example")
                .setDataSource(dataSource)
                .setProperties(properties)
                .buildSessionFactory();
    }

    @Bean
    public SessionTemplate sessionTemplate() {
        return new DefaultSessionTemplate().addXmlClassPath("example/sql.xml").build();
    }
}

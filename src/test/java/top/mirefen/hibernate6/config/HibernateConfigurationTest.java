/*
 * Checks that HibernateConfiguration refuses to build without a data source, and refuses a
 * DATASOURCE property that is not a data source object. It also checks that a further construction
 * is refused.
 */
package top.mirefen.hibernate6.config;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.hibernate.cfg.AvailableSettings;
import org.junit.Test;

public class HibernateConfigurationTest {
    @Test
    public void refusals() {
        HibernateConfiguration configuration = new HibernateConfiguration();
        Exception e = assertThrows(IllegalArgumentException.class, configuration::buildSessionFactory);
        assertTrue(e.getMessage().startsWith("还未配置数据源"));

        // A JDBC URL string under DATASOURCE is rejected because it is not a DataSource.
        configuration.getProperties().put(AvailableSettings.DATASOURCE, "jdbc:h2:mem:test");
        e = assertThrows(IllegalArgumentException.class, configuration::buildSessionFactory);
        assertTrue(e.getMessage().contains("不是数据源"));

        // Constructing again, after the instance above, is refused.
        e = assertThrows(IllegalArgumentException.class, HibernateConfiguration::new);
        assertTrue(e.getMessage().contains("不支持多数据源"));
    }
}

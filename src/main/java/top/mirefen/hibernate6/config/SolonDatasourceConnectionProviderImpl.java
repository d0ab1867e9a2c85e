/*
 * Supplies Hibernate with JDBC connections from the DataSource found under Environment.DATASOURCE
 * in the configuration values. configure must run before getConnection, and stop drops the
 * reference. Each connection is closed directly when released, and aggressive release is reported
 * as unsupported.
 */
package top.mirefen.hibernate6.config;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.hibernate.cfg.Environment;
import org.hibernate.engine.jdbc.connections.internal.DatasourceConnectionProviderImpl;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.service.UnknownUnwrapTypeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 通过 DatasourceConnectionProviderImpl 而来
class SolonDatasourceConnectionProviderImpl extends DatasourceConnectionProviderImpl {
    private static final Logger log = LoggerFactory.getLogger(SolonDatasourceConnectionProviderImpl.class);

    private DataSource dataSource;

    public SolonDatasourceConnectionProviderImpl() {
        log.info("init SolonDatasourceConnectionProviderImpl");
    }

    @Override
    public boolean isUnwrappableAs(Class<?> unwrapType) {
        // The checks mirror unwrap, so any type reported as unwrappable here is returned by unwrap
        // rather than rejected.
        return ConnectionProvider.class.equals(unwrapType)
                || DatasourceConnectionProviderImpl.class.isAssignableFrom(unwrapType)
                || DataSource.class.isAssignableFrom(unwrapType);
    }

    @Override
    public <T> T unwrap(Class<T> unwrapType) {
        // DatasourceConnectionProviderImpl or its subtypes are answered with this instance;
        // DataSource or its subtypes get the configured DataSource, which is null after stop.
        if (ConnectionProvider.class.equals(unwrapType)
                || DatasourceConnectionProviderImpl.class.isAssignableFrom(unwrapType)) {
            return (T) this;
        } else if (DataSource.class.isAssignableFrom(unwrapType)) {
            return (T) dataSource;
        } else {
            throw new UnknownUnwrapTypeException(unwrapType);
        }
    }

    @Override
    public void configure(Map<String, Object> configValues) {
        // The cast trusts the value; buildSessionFactory has already checked that it is a
        // DataSource.
        dataSource = (DataSource) configValues.get(Environment.DATASOURCE);
    }

    @Override
    public void stop() {
        dataSource = null;
    }

    @Override
    public Connection getConnection() throws SQLException {
        Connection con = dataSource.getConnection();
        log.debug("获取jdbc连接：{}", con);
        return con;
    }

    @Override
    public void closeConnection(Connection connection) throws SQLException {
        log.debug("关闭jdbc连接：{}", connection);
        connection.close();
    }

    @Override
    public boolean supportsAggressiveRelease() {
        return false;
    }
}

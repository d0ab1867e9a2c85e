/*
 * Serves as the connection provider Hibernate uses to open and close JDBC connections. It takes
 * the DataSource from the hibernate.connection.datasource setting passed to configure. Each
 * connection request goes to that DataSource, and each connection is logged at debug level.
 */
package top.mirefen.hibernate5.config;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.hibernate.engine.jdbc.connections.internal.DatasourceConnectionProviderImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SolonDatasourceConnectionProviderImpl extends DatasourceConnectionProviderImpl {
    private static final Logger log = LoggerFactory.getLogger(SolonDatasourceConnectionProviderImpl.class);
    private DataSource dataSource;

    public SolonDatasourceConnectionProviderImpl() {
        log.info("init TransactionDatasourceConnectionProviderImpl");
    }

    @Override
    public void configure(Map configValues) {
        dataSource = (DataSource) configValues.get("hibernate.connection.datasource");
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Relies on configure having run first, because before that dataSource is null.
        Connection connection = dataSource.getConnection();
        log.debug("获取jdbc连接：{}", connection);
        return connection;
    }

    @Override
    public void closeConnection(Connection connection) throws SQLException {
        log.debug("关闭jdbc连接：{}", connection);
        connection.close();
    }
}

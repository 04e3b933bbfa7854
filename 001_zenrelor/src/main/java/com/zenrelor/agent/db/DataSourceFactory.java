/*
 * Chooses a configurer for a raw database profile and builds its data source, optionally pooled.
 * CONFIGURERS is tried in list order and the first one that matches wins, so
 * JdbcConnectionConfigurer is asked first. Each configurer pairs an engine with a URL template, a
 * default port and the adapter names it accepts.
 */
package com.zenrelor.agent.db;

import com.zenrelor.agent.config.ConfigParserException;
import com.zenrelor.agent.config.Configuration;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceFactory {
  private static final Logger LOG = LoggerFactory.getLogger(DataSourceFactory.class);

  public static DataSourceAndEngine configureDataSource(Configuration unresolvedConfig, ClassLoader driverClassLoader) {

    var config = ConnectionConfigurer.getConfig(unresolvedConfig);

    for (ConnectionConfigurer configurer : CONFIGURERS) {
      if (configurer.matches(config)) {
        Engine engine = configurer.getEngine(config);
        var dataSource = new ConnectionProfileDataSource(engine, driverClassLoader,
          configurer.dataSourceConfigurationSupplier(unresolvedConfig, config));
        return new DataSourceAndEngine(dataSource, engine, config.hikariConfig());
      }
    }
    // No configurer matched the adapter or the URL prefix.
    throw new ConfigParserException("Unrecognized database", unresolvedConfig.getContext());
  }


  private static final List<ConnectionConfigurer> CONFIGURERS = Arrays.asList(
    new JdbcConnectionConfigurer(),
    new ConnectionConfigurer(Engine.SQLSERVER, "jdbc:sqlserver://${host}:${port};databaseName=${database}", 1433, "sqlserver")
      .renameProperty("timeout", "loginTimeout"),
    new ConnectionConfigurer(Engine.POSTGRESQL, "jdbc:postgresql://${host}:${port}/${database}", 5432, "postgresql"),
    new ConnectionConfigurer(Engine.REDSHIFT, "jdbc:redshift://${host}:${port}/${database}", 5439, "redshift"),
    new ConnectionConfigurer(Engine.ORACLE, "jdbc:oracle:thin:@${host}:${port}/${database}", 1521,
      "oracle", "oracle_enhanced") {
      @Override
      protected void setDefaultProperties(Properties props) {
        // Added before profile properties, so a profile can override the prefetch size.
        props.setProperty("defaultRowPrefetch", "5000");
      }
    },
    new ConnectionConfigurer(Engine.SAPHANA, "jdbc:sap://${host}:${port}", 30115,
      "sap", "hana", "hanadb", "sap_hana"),
    new ConnectionConfigurer(Engine.MYSQL, "jdbc:mysql://${host}:${port}/${database}", 3306,
      "mysql", "mysql2"
    ) {
      @Override
      protected void setDefaultProperties(Properties props) {
        props.setProperty("useTimezone", "true");
        props.setProperty("serverTimezone", "UTC");
        props.setProperty("generateSimpleParameterMetadata", "true");
        props.setProperty("defaultFetchSize", Integer.toString(Integer.MIN_VALUE));
      }

    }.renameProperty("timeout", "connectTimeout"),
    new ConnectionConfigurer(Engine.DB2, "jdbc:db2://${host}:${port}/${database}", 50000, "db2")
  );
}

/*
 * Pairs a connection-profile data source with its engine and, when a pool config is given, puts a
 * Hikari pool in front of it. Callers should take connections from getDataSource.
 */
package com.zenrelor.agent.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.util.Assert;

public class DataSourceAndEngine {
  private final ConnectionProfileDataSource dataSource;
  private final Engine engine;
  private final HikariDataSource pooledDataSource;

  public DataSourceAndEngine(ConnectionProfileDataSource dataSource, Engine engine, HikariConfig poolConfig) {
    Assert.notNull(dataSource, "dataSource is required");
    Assert.notNull(engine, "engine is required");
    this.dataSource = dataSource;
    this.engine = engine;
    if (poolConfig != null) {
      // This sets the data source on the caller's HikariConfig itself, and the pool gets
      // connections from it.
      poolConfig.setDataSource(dataSource);
      this.pooledDataSource = new HikariDataSource(poolConfig);
    } else {
      pooledDataSource = null;
    }
  }

  public DataSource getDataSource() {
    // Returns the pool when there is one, otherwise the plain data source.
    return pooledDataSource != null ? pooledDataSource : dataSource;
  }

  public Engine getEngine() {
    return engine;
  }
}

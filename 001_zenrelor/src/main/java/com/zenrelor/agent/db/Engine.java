/*
 * Bundles, for each supported database, its JDBC driver class names, row mapper and type metadata
 * cache factories, parameter binding strategy, SSL configurer and connection property setter.
 * Callers pick an engine and use it to load the driver, build row mappers, build a parameter
 * setter for a statement's arguments and fill connection properties. Per-database behaviour such
 * as temporary LOBs, lowercase labels or no generated-key support comes from anonymous subclasses
 * that override the boolean and LOB hooks. Every constant except ORACLE uses the constructors that
 * supply no type metadata cache, so createTypeMetadataCache returns null for them.
 */
package com.zenrelor.agent.db;

import java.sql.Driver;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobHandler;
import org.springframework.util.Assert;

/**
 * Database engine abstraction incorporates database-specific behaviour relevant to the query servlet.
 */
public class Engine {
    private static final Logger LOG = LoggerFactory.getLogger(Engine.class);

    public static final Engine ORACLE = new Engine("oracle.jdbc.OracleDriver",
            OracleTypeMetadataCache::new,
            OracleColumnMapRowMapper::new,
            ParameterBindingStrategy.ORACLE,
            SslPropertiesConfigurer.NOT_SUPPORTED,
            ConnectionPropertiesSetter.ORACLE) {

        @Override
        public LobHandler getLobHandler() {
            DefaultLobHandler lobHandler = new DefaultLobHandler();
            // Makes the Spring handler bind LOB values through temporary LOBs created on the
            // connection. Oracle gets a fresh handler on each call instead of the shared one.
            lobHandler.setCreateTemporaryLob(true);
            return lobHandler;
        }

        @Override
        public boolean isEnforceLowercase() {
            return true;
        }
    };

    public static final Engine POSTGRESQL = new Engine("org.postgresql.Driver",
            PostgresColumnMapRowMapper::new,
            ParameterBindingStrategy.STRING_TO_TIMESTAMP,
            SslPropertiesConfigurer.DEFAULT,
            ConnectionPropertiesSetter.GENERIC);

    /**
     * loadDriver tries these names in order, while getDriverClassName reports only the first.
     */
    public static final Engine MYSQL = new Engine(List.of("com.mysql.cj.jdbc.Driver", "com.mysql.jdbc.Driver"),
            MySqlColumnMapRowMapper::new,
            ParameterBindingStrategy.STRING_TO_TIMESTAMP,
            SslPropertiesConfigurer.MYSQL,
            ConnectionPropertiesSetter.MYSQL);

    /**
     * Binds timestamps as UTC.
     */
    public static final Engine SQLSERVER = new Engine("com.microsoft.sqlserver.jdbc.SQLServerDriver",
            SqlServerColumnMapRowMapper::new,
            ParameterBindingStrategy.TIMESTAMP_AS_UTC,
            SslPropertiesConfigurer.SQL_SERVER,
            ConnectionPropertiesSetter.GENERIC);

    /**
     * Returning generated keys does not work.
     */
    public static final Engine REDSHIFT = new Engine("com.amazon.redshift.jdbc42.Driver",
            RedshiftColumnMapRowMapper::new,
            ParameterBindingStrategy.DEFAULT,
            SslPropertiesConfigurer.NOT_SUPPORTED,
            ConnectionPropertiesSetter.GENERIC) {
        @Override
        public boolean isReturnsGeneratedKeys() {
            return false;
        }
    };

    /**
     * Binds timestamps as UTC and lowercases returned field labels.
     */
    public static final Engine SAPHANA = new Engine("com.sap.db.jdbc.Driver",
            SqlServerColumnMapRowMapper::new,
            ParameterBindingStrategy.TIMESTAMP_AS_UTC,
            SslPropertiesConfigurer.NOT_SUPPORTED,
            ConnectionPropertiesSetter.SAP) {
        @Override
        public boolean isReturnsGeneratedKeys() {
            return false;
        }

        @Override
        public boolean isEnforceLowercase() {
            return true;
        }
    };

    public static final Engine DB2 = new Engine("com.ibm.db2.jcc.DB2Driver",
            GenericColumnMapRowMapper::new,
            ParameterBindingStrategy.DEFAULT,
            SslPropertiesConfigurer.NOT_SUPPORTED,
            ConnectionPropertiesSetter.GENERIC) {
    };

    /**
     * One handler shared by every engine that does not override getLobHandler.
     */
    private static final LobHandler LOB_HANDLER = new DefaultLobHandler();

    private final List<String> driverClassNames;
    private final ParameterBindingStrategy parameterBindingStrategy;
    /**
     * May supply null; see the constructor that adapts one-argument row mapper factories.
     */
    private final Supplier<SqlTypeMetadataCache> typeMetadataCacheFactory;
    /**
     * Receives the maximum BLOB size and the type metadata cache, which may be null.
     */
    private final BiFunction<Integer, SqlTypeMetadataCache, GenericColumnMapRowMapper> rowMapperFactory;
    private final SslPropertiesConfigurer sslPropertiesConfigurer;
    private final ConnectionPropertiesSetter connPropsSetter;

    /**
     * Capable of handling multiple JDBC driver classes, i.e. new and old MySQL.
     */
    Engine(List<String> driverClassNames,
           Supplier<SqlTypeMetadataCache> typeMetadataCacheFactory,
           BiFunction<Integer, SqlTypeMetadataCache, GenericColumnMapRowMapper> rowMapperFactory,
           ParameterBindingStrategy pbs,
           SslPropertiesConfigurer sslPropertiesConfigurer,
           ConnectionPropertiesSetter connPropsSetter) {
        this.driverClassNames = driverClassNames;
        this.typeMetadataCacheFactory = typeMetadataCacheFactory;
        this.rowMapperFactory = rowMapperFactory;
        this.parameterBindingStrategy = pbs;
        this.sslPropertiesConfigurer = sslPropertiesConfigurer;
        this.connPropsSetter = connPropsSetter;
    }

    Engine(String driverClassName,
           Supplier<SqlTypeMetadataCache> typeMetadataCacheFactory,
           BiFunction<Integer, SqlTypeMetadataCache, GenericColumnMapRowMapper> rowMapperFactory,
           ParameterBindingStrategy pbs,
           SslPropertiesConfigurer sslPropertiesConfigurer,
           ConnectionPropertiesSetter connPropsSetter) {
        this(List.of(driverClassName), typeMetadataCacheFactory, rowMapperFactory, pbs, sslPropertiesConfigurer, connPropsSetter);
    }

    Engine(List<String> driverClassNames,
           Function<Integer, GenericColumnMapRowMapper> rowMapperFactory,
           ParameterBindingStrategy pbs,
           SslPropertiesConfigurer sslPropertiesConfigurer,
           ConnectionPropertiesSetter connPropsSetter) {
        // Adapts a one-argument factory: the cache supplier yields null and the row mapper ignores
        // the cache argument.
        this(driverClassNames, () -> null, (i, t) -> rowMapperFactory.apply(i), pbs, sslPropertiesConfigurer, connPropsSetter);
    }

    Engine(String driverClassName,
           Function<Integer, GenericColumnMapRowMapper> rowMapperFactory,
           ParameterBindingStrategy pbs,
           SslPropertiesConfigurer sslPropertiesConfigurer,
           ConnectionPropertiesSetter connPropsSetter) {
        this(List.of(driverClassName), rowMapperFactory, pbs, sslPropertiesConfigurer, connPropsSetter);
    }

    public ParameterBindingStrategy getParameterBindingStrategy() {
        return parameterBindingStrategy;
    }

    public SqlTypeMetadataCache createTypeMetadataCache() {
        // Returns a new cache on each call, or null for engines built without a cache factory.
        return typeMetadataCacheFactory.get();
    }

    public GenericColumnMapRowMapper createRowMapper(int maxBlobSize, SqlTypeMetadataCache typeMetadataCache) {
        return rowMapperFactory.apply(maxBlobSize, typeMetadataCache);
    }

    public RowMapper<Map<String, Object>> createLowercaseRowMapper(int maxBlobSize, SqlTypeMetadataCache typeMetadataCache) {
        GenericColumnMapRowMapper rowMapper = createRowMapper(maxBlobSize, typeMetadataCache);
        // Wraps the mapper only for engines that lowercase labels; otherwise the plain mapper is
        // returned.
        return isEnforceLowercase() ? new LowercaseRowMapperDelegate(rowMapper) : rowMapper;
    }

    public String getDriverClassName() {
        return driverClassNames.get(0);
    }

    public SslPropertiesConfigurer getSslPropertiesConfigurer() {
        return sslPropertiesConfigurer;
    }

    /**
     * @return true if row mapper should back off returned field labels to low case.
     */
    public boolean isEnforceLowercase() {
        return false;
    }

    /**
     * @return Engine-specific lob handler
     */
    public LobHandler getLobHandler() {
        return LOB_HANDLER;
    }

    @SuppressWarnings("unchecked")
    public Driver loadDriver(ClassLoader classLoader) {
        Assert.notEmpty(driverClassNames, "Driver class undefined?");
        Exception exception = null;
        // A class that is not found moves on to the next name. Once a class loads, a failure to
        // instantiate it throws at once without trying later names.
        for (String driverClassName : driverClassNames) {
            Class<? extends Driver> driverClass;
            try {
                driverClass = (Class<? extends Driver>) Class.forName(driverClassName, true, classLoader);
                LOG.debug("Loaded driver class " + driverClassName);
            } catch (ClassNotFoundException e) {
                LOG.debug("Can not load driver class " + driverClassName);
                // Keeps the first ClassNotFoundException as the cause of the final error.
                exception = exception == null ? e : exception;
                continue;
            }
            try {
                return driverClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        LOG.error("Failed to load driver class {}, classloader: {}",
                driverClassNames.size() > 1 ? driverClassNames : driverClassNames.get(0), classLoader);
        throw new RuntimeException(exception);

    }

    public boolean isReturnsGeneratedKeys() {
        return true;
    }

    public DefaultParameterSetter createParameterSetter(List<Object> params, SqlTypeMetadataCache typeMetadataCache) {
        // A null or empty argument list bypasses the binding strategy and gets a plain setter with
        // no arguments. Strategy-specific binding, such as UTC timestamps, therefore applies only
        // when there is at least one argument.
        return params == null || params.isEmpty()
                ? new DefaultParameterSetter(new Object[0])
                : parameterBindingStrategy.createParameterSetter(params.toArray(new Object[params.size()]), typeMetadataCache);
    }

    public void setLoginTimeout(Properties props, int seconds) {
        connPropsSetter.setLoginTimeout(props, seconds);
    }
}

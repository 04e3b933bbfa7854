/*
 * Handles generic "jdbc" profiles. A profile matches when both URL and driver are set and the
 * adapter is absent or "jdbc" in any case. The engine it builds uses the named driver class with
 * the generic row mapper, default binding, no SSL support and a login timeout setter chosen for
 * that driver.
 */
package com.zenrelor.agent.db;

import java.util.Objects;

import org.springframework.util.StringUtils;

public class JdbcConnectionConfigurer extends ConnectionConfigurer {
    public JdbcConnectionConfigurer() {
        super(null, null, 0, "jdbc");
    }

    @Override
    public Engine getEngine(DbProfileConfiguration config) {
        String driverClass = config.driver();
        // matches already requires a driver, but getEngine can be called directly, so null or
        // empty names are rejected here too.
        if (!StringUtils.hasLength(driverClass)) throw new IllegalArgumentException("Driver class name must not be empty");

        return new Engine(driverClass,
                GenericColumnMapRowMapper::new,
                ParameterBindingStrategy.DEFAULT,
                SslPropertiesConfigurer.NOT_SUPPORTED,
                ConnectionPropertiesSetter.forDriver(driverClass));
    }

    @Override
    public boolean matches(DbProfileConfiguration config) {
        Objects.requireNonNull(config);

        var url = config.url();
        var adapter = config.adapter();
        var driver = config.driver();

        return StringUtils.hasLength(url)
                && StringUtils.hasLength(driver)
                && (adapter == null || "jdbc".equalsIgnoreCase(adapter));
    }
}

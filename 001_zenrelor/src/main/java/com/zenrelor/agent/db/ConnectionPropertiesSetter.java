/*
 * Writes a login timeout, given in seconds, into JDBC properties under the key and unit each
 * driver family expects. forDriver picks one of four lambdas by a prefix of the driver class name.
 */
package com.zenrelor.agent.db;

import java.util.Properties;

public interface ConnectionPropertiesSetter {
  ConnectionPropertiesSetter GENERIC = (props, seconds) -> {
    var val = Integer.toString(seconds); // seconds
    props.put("loginTimeout", val);
  };

  ConnectionPropertiesSetter ORACLE = (props, seconds) -> {
    var val = Integer.toString(seconds); // seconds
    props.put("oracle.jdbc.loginTimeout", val);
  };

  ConnectionPropertiesSetter MYSQL = (props, seconds) -> {
    // e.g. 30 seconds becomes "30000".
    var val = Integer.toString(seconds * 1000); // milliseconds
    props.put("connectTimeout", val);
  };

  /**
   * SAP gets both a connect timeout in milliseconds and a login timeout in seconds from the same
   * value.
   */
  ConnectionPropertiesSetter SAP = (props, seconds) -> {
    var val = Integer.toString(seconds * 1000); // milliseconds
    props.put("connectTimeout", val);

    val = Integer.toString(seconds); // seconds for login timeout
    props.put("logintimeout", val);
  };

  /**
   * Prefixes are tested in order and anything else gets GENERIC. A null name throws
   * NullPointerException at startsWith.
   */
  static ConnectionPropertiesSetter forDriver(String driverClassName) {
    if (driverClassName.startsWith("oracle.jdbc")) {
      return ORACLE;
    } else if (driverClassName.startsWith("com.mysql")) {
      return MYSQL;
    } else if (driverClassName.startsWith("com.sap")) {
      return SAP;
    } else {
      return GENERIC;
    }
  }

  void setLoginTimeout(Properties props, int seconds);
}

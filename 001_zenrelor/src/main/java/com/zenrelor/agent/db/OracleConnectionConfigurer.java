/*
 * Builds Oracle thin-driver JDBC URLs from a database profile, choosing the URL form by the
 * profile's db_type property. That key is kept out of driver properties, row prefetch defaults to
 * 5000, and each substituted value is checked before the parent fills the template.
 */
package com.zenrelor.agent.db;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class OracleConnectionConfigurer extends ConnectionConfigurer {
  private static final String DB_TYPE_KEY = "db_type";
  private static final String DBT_SID = "sid";
  private static final String DBT_SERVICE_NAME = "service_name";
  private static final String DBT_TNS = "tns";

  private static final String TEMPLATE_SID = "jdbc:oracle:thin:@${host}:${port}:${database}";
  private static final String TEMPLATE_SERVICE_NAME = "jdbc:oracle:thin:@${host}:${port}/${database}";
  private static final String TEMPLATE_TNS = "jdbc:oracle:thin:@${tns}";

  public OracleConnectionConfigurer() {
    super(Engine.ORACLE, null, 1521, "oracle", "oracle_enhanced");
  }

  @Override
  protected void setDefaultProperties(Properties props) {
    props.setProperty("defaultRowPrefetch", "5000");
  }

  @Override
  protected boolean isAcceptedProperty(String k, Object v) {
    // db_type only selects the URL form here, so it is rejected on top of whatever the parent
    // rejects.
    return super.isAcceptedProperty(k, v)
           && !DB_TYPE_KEY.equals(k);
  }

  @Override
  protected String buildUrlFromConfig(DbProfileConfiguration config) {
    String dataBaseType = (String) config.properties().getOrDefault(DB_TYPE_KEY, "");
    switch (dataBaseType) {
      // A missing or empty db_type falls through to the host:port/database form, while sid uses
      // host:port:database.
      case "":
      case DBT_SERVICE_NAME:
        return validateAndBuildUrlFromConfig(TEMPLATE_SERVICE_NAME, getCommonVars(config));
      case DBT_SID:
        return validateAndBuildUrlFromConfig(TEMPLATE_SID, getCommonVars(config));
      case DBT_TNS:
        return buildTnsUrl(config);
      default:
        throw new IllegalArgumentException("Invalid db_type: " + dataBaseType);
    }
  }

  protected String buildTnsUrl(DbProfileConfiguration config) {
    Map<String, String> vars = new HashMap<>();
    // The whole database field becomes the TNS descriptor or alias, with no host or port.
    vars.put("tns", config.database());
    return validateAndBuildUrlFromConfig(TEMPLATE_TNS, vars);
  }

  protected String validateAndBuildUrlFromConfig(String template, Map<String, String> vars) {
    vars.forEach((key, value) -> {
      // Any value containing "?" is refused, so no value can append parameters to the URL.
      if (value.contains("?")) {
        throw new IllegalArgumentException("Invalid value for key: " + key);
      }
    });
    return super.buildUrlFromConfig(template, vars);
  }
}

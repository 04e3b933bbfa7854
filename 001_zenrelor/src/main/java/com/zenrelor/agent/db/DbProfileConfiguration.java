/*
 * Immutable result of ConnectionConfigurer.getConfig: connection settings, an optional pool config
 * (null when not pooled), an SSL context and the leftover driver properties.
 */
package com.zenrelor.agent.db;

import com.zenrelor.agent.pki.ZenrelorSSLContext;
import com.zaxxer.hikari.HikariConfig;

import java.util.Map;

public record DbProfileConfiguration(
  String adapter, String driver,
  String url, String host, Integer port, String database,
  HikariConfig hikariConfig, ZenrelorSSLContext sslContext,
  Map<String, Object> properties) {
}

/*
 * Holds what one connection needs: a URL supplier, driver properties, an optional SSL context and
 * the template the URL came from.
 */
package com.zenrelor.agent.db;

import com.zenrelor.agent.pki.ZenrelorSSLContext;
import com.zenrelor.agent.utils.DynamicTemplate;

import java.util.Properties;
import java.util.function.Supplier;

public record DataSourceConfiguration(Supplier<String> urlSupplier, Properties properties, ZenrelorSSLContext sslContext,
 DynamicTemplate dynamicTemplate) {
  @SuppressWarnings("unused")
  public DataSourceConfiguration(String url, Properties properties, ZenrelorSSLContext sslContext) {
    // A fixed URL with no template. The supplier always returns the same string.
    this(() -> url, properties, sslContext, null);
  }

  /**
   * Asks the supplier on every call, so two calls can give different URLs.
   */
  public String url() {
    return urlSupplier().get();
  }

  public DataSourceConfiguration withUrlSupplier(Supplier<String> sup) {
    // Only the URL supplier changes. The properties object is shared with this record.
    return new DataSourceConfiguration(sup, properties, sslContext, dynamicTemplate);
  }
}

/*
 * Builds a string supplier from properties whose keys start with keyPrefix.
 */
package com.zenrelor.agent.utils;

import java.util.Map;
import java.util.function.Supplier;

public interface DynamicTemplateSupplierFactory {
  Supplier<String> create(String keyPrefix, Map<String, Object> properties);
}

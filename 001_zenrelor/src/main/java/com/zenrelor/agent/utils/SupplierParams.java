/*
 * Reads the settings of one template variable from a flat property map, with every key under a
 * shared prefix. The script path must be non-blank and name an existing file. Keys under env.
 * become an environment map. Timeout and cache are read as whole seconds, and an absent value
 * comes back as an empty Optional.
 */
package com.zenrelor.agent.utils;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.springframework.util.Assert;

record SupplierParams(String prefix, Map<String, Object> properties) {

  public String scriptPath() {
    // A missing or null property becomes "" and so fails the hasText check below.
    String path = Objects.toString(properties.get(prefix + "script"), "");
    Assert.hasText(path, prefix + "script property is missing");
    File f = new File(path);
    Assert.isTrue(f.exists(), "Script file " + path + " doesn't exist");
    return path;
  }

  public Map<String, String> env() {
    HashMap<String, String> m = new HashMap<>();
    String p = prefix + "env.";
    // With prefix "zenrelor.template.x.", key "zenrelor.template.x.env.HOME_DIR" becomes variable
    // HOME_DIR, and a null value becomes "".
    properties.forEach(
        (k, v) -> {
          if (k.startsWith(p)) {
            // Only the part after the env. prefix is kept as the variable name, with its case
            // unchanged.
            String key = k.substring(p.length());
            String value = v == null ? "" : v.toString();
            m.put(key, value);
          }
        });
    return m;
  }

  public Optional<Duration> timeout() {
    return Optional.ofNullable(duration("timeout"));
  }

  public Optional<Duration> cache() {
    return Optional.ofNullable(duration("cache"));
  }

  Duration duration(String param) {
    String key = prefix + param;
    Object t = properties.get(key);
    if (t == null) {
      return null;
    }
    try {
      long d = Long.parseLong(Objects.toString(t));
      // Values must be whole seconds of at least 2, e.g. "10" gives 10 s while "1", "0" and "-3"
      // fail here and "1.5" fails parsing.
      Assert.isTrue(d > 1, "Value of " + key + " must be greater than 1");
      return Duration.ofSeconds(d);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Value of " + key + " is invalid: " + t);
    }
  }
}

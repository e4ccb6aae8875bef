// Stand-in for the framework's EnvironmentHelper (the maker's framework can't be had): reads (and converts) the Spring Environment's properties.
package com.welribex.framework.util;

import org.springframework.core.env.Environment;

public class EnvironmentHelper {

  private final Environment environment;

  public EnvironmentHelper(Environment environment) {
    this.environment = environment;
  }

  public String getProperty(String key) {
    return environment.getProperty(key);
  }

  /** E.g. String[].class reads a comma-separated value. */
  public <T> T getProperty(String key, Class<T> type) {
    return environment.getProperty(key, type);
  }
}

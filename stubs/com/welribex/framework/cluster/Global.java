// Stand-in for the framework's Global (the maker's framework can't be had): the cluster-wide key/value store, kept in this process (one node).
package com.welribex.framework.cluster;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Global {

  private final ConcurrentMap<String, Object> values = new ConcurrentHashMap<String, Object>();

  public Object get(String key) {
    return values.get(key);
  }

  public void put(String key, Object value) {
    values.put(key, value);
  }
}

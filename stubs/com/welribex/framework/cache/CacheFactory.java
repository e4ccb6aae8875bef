// Stand-in for the framework's cache factory (the maker's framework can't be had): hands out one Cache per name.
package com.welribex.framework.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CacheFactory {

  private final ConcurrentMap<String, Cache<?, ?>> caches = new ConcurrentHashMap<String, Cache<?, ?>>();

  @SuppressWarnings("unchecked")
  public <K, V> Cache<K, V> getCache(String name, Class<K> keyType, Class<V> valueType) {
    return (Cache<K, V>) caches.computeIfAbsent(name, key -> new Cache<K, V>());
  }
}

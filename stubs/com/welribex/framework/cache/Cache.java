// Stand-in for the framework's Cache (the maker's framework can't be had): a named key/value cache, held in this process.
package com.welribex.framework.cache;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Cache<K, V> {

  private final ConcurrentMap<K, V> entries = new ConcurrentHashMap<K, V>();

  public V get(K key) {
    return entries.get(key);
  }

  public void put(K key, V value) {
    entries.put(key, value);
  }

  public void remove(K key) {
    entries.remove(key);
  }

  public Collection<V> values() {
    return entries.values();
  }
}

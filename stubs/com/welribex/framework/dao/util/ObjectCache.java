// Stand-in part of the framework's cached DAOs (the maker's framework can't be had): one class's objects held in memory and queried there.
package com.welribex.framework.dao.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.util.ObjectUtils;

/**
 * Objects by id, in the order they were put. Nothing is held until reset (the cached DAOs reset
 * and fill it from the store on first use).
 */
public class ObjectCache<T> {

  private Map<String, T> objects;

  public synchronized boolean isLoaded() {
    return objects != null;
  }

  /** Holds no object, and counts as loaded. */
  public synchronized void reset() {
    objects = new LinkedHashMap<String, T>();
  }

  public synchronized T get(String id) {
    return objects.get(id);
  }

  public synchronized void put(String id, T object) {
    objects.put(id, object);
  }

  public synchronized void remove(String id) {
    objects.remove(id);
  }

  /** The accepted objects sorted, from start, at most limit of them (all when limit is 0 or less). */
  @SuppressWarnings("unchecked")
  public List<T> select(Object condition, Sorter sorter, int start, int limit) {
    List<T> list = new ArrayList<T>();
    synchronized (this) {
      for (T object : objects.values()) {
        if (condition == null || ((PredicateCondition<T>) condition).accept(object)) {
          list.add(object);
        }
      }
    }
    if (sorter != null && sorter.getProperty() != null) {
      final String property = sorter.getProperty();
      final int direction = sorter.isAscending() ? 1 : -1;
      Collections.sort(list, new Comparator<T>() {
        @SuppressWarnings("rawtypes")
        @Override
        public int compare(T a, T b) {
          Comparable x = (Comparable) read(a, property);
          Comparable y = (Comparable) read(b, property);
          return direction * (x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y));
        }
      });
    }
    int from = Math.min(start, list.size());
    int to = limit > 0 ? Math.min(from + limit, list.size()) : list.size();
    return new ArrayList<T>(list.subList(from, to));
  }

  public int count(Object condition) {
    return select(condition, null, 0, 0).size();
  }

  public synchronized List<T> findByProperty(String property, Object value) {
    List<T> list = new ArrayList<T>();
    for (T object : objects.values()) {
      if (ObjectUtils.nullSafeEquals(read(object, property), value)) {
        list.add(object);
      }
    }
    return list;
  }

  private static Object read(Object object, String property) {
    return PropertyAccessorFactory.forBeanPropertyAccess(object).getPropertyValue(property);
  }
}

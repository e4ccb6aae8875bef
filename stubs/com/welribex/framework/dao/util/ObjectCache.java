// Stand-in part of the framework's cached DAOs (the maker's framework can't be had): a DAO that holds one class's
// objects in memory, answers reads there and hands its writes on to the store's DAO.
package com.welribex.framework.dao.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.ObjectUtils;

/**
 * Objects by id, in the order they were put, loaded from the store on first use. A write reaches the cache only
 * once the store holds it: when the current transaction commits (Hibernate), else when the store's write returns.
 * A write that fails, or a transaction that does not commit, empties the cache, which is then loaded again from
 * the store. Conditions are PredicateConditions; sorting and paging happen in memory.
 */
public class ObjectCache<T> extends DaoSupport<T> {

  private final DaoSupport<T> store;

  private Map<String, T> objects;

  public ObjectCache(DaoSupport<T> store) {
    this.store = store;
  }

  /** The store's DAO is no bean of its own: it gets what the context holds for it (session factory, database). */
  @Autowired
  public void autowireStore(AutowireCapableBeanFactory beanFactory) {
    beanFactory.autowireBean(store);
  }

  @Override
  protected String idOf(T object) {
    return store.idOf(object);
  }

  private synchronized Map<String, T> objects() {
    if (objects == null) {
      Map<String, T> loaded = new LinkedHashMap<String, T>();
      for (T object : store.select(null, null, 0, 0)) {
        loaded.put(idOf(object), object);
      }
      objects = loaded;
    }
    return objects;
  }

  private synchronized void unload() {
    objects = null;
  }

  private synchronized void put(T object, boolean stored) {
    if (objects != null && stored) {
      objects.put(idOf(object), object);
    } else if (objects != null) {
      objects.remove(idOf(object));
    }
  }

  /** Hands the write on to the store, then the change to the cache once the store holds it. */
  private void write(Runnable write, final Runnable change) {
    try {
      write.run();
    } catch (RuntimeException e) {
      unload();
      throw e;
    }
    if (!TransactionSynchronizationManager.isSynchronizationActive()) {
      change.run();
      return;
    }
    TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
      @Override
      public void afterCompletion(int status) {
        if (status == STATUS_COMMITTED) {
          change.run();
        } else {
          unload();
        }
      }
    });
  }

  @Override
  public String createObject(T object) {
    write(() -> store.createObject(object), () -> put(object, true));
    return idOf(object);
  }

  @Override
  public void updateObject(T object) {
    write(() -> store.updateObject(object), () -> put(object, true));
  }

  @Override
  public void deleteObject(T object) {
    write(() -> store.deleteObject(object), () -> put(object, false));
  }

  @Override
  public void deleteAll() {
    write(store::deleteAll, this::unload);
  }

  @Override
  public T loadObject(String id) {
    return objects().get(id);
  }

  @Override
  public int countByCondition(Object condition) {
    return select(condition, null, 0, 0).size();
  }

  /** The accepted objects sorted, from start, at most limit of them (all when limit is 0 or less). */
  @SuppressWarnings("unchecked")
  @Override
  protected List<T> select(Object condition, Sorter sorter, int start, int limit) {
    List<T> list = new ArrayList<T>();
    synchronized (this) {
      for (T object : objects().values()) {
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

  @Override
  public synchronized List<T> findByProperty(String property, Object value) {
    List<T> list = new ArrayList<T>();
    for (T object : objects().values()) {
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

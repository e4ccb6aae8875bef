// Stand-in for the framework's CachedHibernateDaoSupport (the maker's framework can't be had): a Hibernate DAO that answers reads from memory.
package com.welribex.framework.dao.hibernate;

import com.welribex.framework.dao.util.ObjectCache;
import com.welribex.framework.dao.util.Sorter;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * Loads every entity of the class on first use and keeps them in step with its own writes;
 * conditions are PredicateConditions, sorting and paging happen in memory.
 */
@Transactional
public class CachedHibernateDaoSupport<T> extends BaseHibernateDaoSupport<T> {

  private final ObjectCache<T> cache = new ObjectCache<T>();

  public CachedHibernateDaoSupport(Class<T> entityClass) {
    super(entityClass);
  }

  private ObjectCache<T> cache() {
    synchronized (cache) {
      if (!cache.isLoaded()) {
        List<T> all = super.select(null, null, 0, 0);
        cache.reset();
        for (T object : all) {
          cache.put(idOf(object), object);
        }
      }
      return cache;
    }
  }

  @Override
  public String createObject(T object) {
    synchronized (cache()) {
      String id = super.createObject(object);
      cache.put(id, object);
      return id;
    }
  }

  @Override
  public void updateObject(T object) {
    synchronized (cache()) {
      super.updateObject(object);
      cache.put(idOf(object), object);
    }
  }

  @Override
  public void deleteObject(T object) {
    synchronized (cache()) {
      super.deleteObject(object);
      cache.remove(idOf(object));
    }
  }

  @Override
  public void deleteAll() {
    synchronized (cache()) {
      super.deleteAll();
      cache.reset();
    }
  }

  @Override
  public T loadObject(String id) {
    return cache().get(id);
  }

  @Override
  public List<T> findByProperty(String property, Object value) {
    return cache().findByProperty(property, value);
  }

  @Override
  public int countByCondition(Object condition) {
    return cache().count(condition);
  }

  @Override
  protected List<T> select(Object condition, Sorter sorter, int start, int limit) {
    return cache().select(condition, sorter, start, limit);
  }
}

// Stand-in for the framework's DomainObjectDao (the maker's framework can't be had): what the module asks of a store of one class.
package com.welribex.framework.dao;

import com.welribex.framework.dao.util.PaginationSupport;
import com.welribex.framework.dao.util.Range;
import com.welribex.framework.dao.util.Sorter;

import java.util.List;

/**
 * A condition is what the store reads: a MongoDBCondition, a HibernateCondition, or for the cached
 * DAOs a PredicateCondition. A null sorter leaves the order to the store.
 */
public interface DomainObjectDao<T> {

  /** Stores a new object (giving it an id when it has none) and returns its id. */
  String createObject(T object);

  void updateObject(T object);

  void deleteObject(T object);

  /** The object with this id, or null. */
  T loadObject(String id);

  /** The first object whose property (a dotted path may name a nested one) equals value, or null. */
  T findObject(String property, Object value);

  List<T> findByProperty(String property, Object value);

  List<T> findAll();

  List<T> findAllByCondition(Object condition);

  List<T> findAllByCondition(Object condition, Sorter sorter);

  PaginationSupport<T> findByCondition(Object condition, Range range, Sorter sorter);

  /** At most size objects (all when size is 0 or less). */
  List<T> findByCondition(Object condition, Sorter sorter, int size);

  /** The value of one property of each matching object. */
  <X> List<X> findByCondition(Object condition, String property, Class<X> type);

  int countByCondition(Object condition);

  void deleteAll();
}

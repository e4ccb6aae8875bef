// Stand-in part of the framework's DAOs (the maker's framework can't be had): the queries every store answers
// through its own select.
package com.welribex.framework.dao.util;

import com.welribex.framework.dao.DomainObjectDao;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.transaction.annotation.Transactional;

/** Transactional where the store has transactions (Hibernate), as the DAOs built on it. */
@Transactional
public abstract class DaoSupport<T> implements DomainObjectDao<T> {

  /** The matching objects sorted, from start, at most limit of them (all when limit is 0 or less). */
  protected abstract List<T> select(Object condition, Sorter sorter, int start, int limit);

  protected abstract String idOf(T object);

  @Override
  public T findObject(String property, Object value) {
    List<T> list = findByProperty(property, value);
    return list.isEmpty() ? null : list.get(0);
  }

  @Override
  public List<T> findAll() {
    return select(null, null, 0, 0);
  }

  @Override
  public List<T> findAllByCondition(Object condition) {
    return select(condition, null, 0, 0);
  }

  @Override
  public List<T> findAllByCondition(Object condition, Sorter sorter) {
    return select(condition, sorter, 0, 0);
  }

  @Override
  public PaginationSupport<T> findByCondition(Object condition, Range range, Sorter sorter) {
    return new PaginationSupport<T>(select(condition, sorter, range.getStart(), range.getLimit()),
        countByCondition(condition), range.getStart(), range.getLimit());
  }

  @Override
  public List<T> findByCondition(Object condition, Sorter sorter, int size) {
    return select(condition, sorter, 0, size);
  }

  @Override
  public <X> List<X> findByCondition(Object condition, String property, Class<X> type) {
    List<X> values = new ArrayList<X>();
    for (T object : findAllByCondition(condition)) {
      values.add(type.cast(PropertyAccessorFactory.forBeanPropertyAccess(object).getPropertyValue(property)));
    }
    return values;
  }
}

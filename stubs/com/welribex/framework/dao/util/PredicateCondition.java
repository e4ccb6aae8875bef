// Stand-in for the framework's PredicateCondition (the maker's framework can't be had): a condition tested on objects in memory.
package com.welribex.framework.dao.util;

import org.apache.commons.collections.Predicate;

/**
 * The cached DAOs keep the objects that accept returns true for; as a commons-collections
 * Predicate it also filters through CollectionUtils.select.
 */
public abstract class PredicateCondition<T> implements Predicate {

  public abstract boolean accept(T entity);

  @SuppressWarnings("unchecked")
  @Override
  public boolean evaluate(Object object) {
    return accept((T) object);
  }
}

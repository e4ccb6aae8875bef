// Stand-in for the framework's CachedHibernateDaoSupport (the maker's framework can't be had): a Hibernate DAO that answers reads from memory.
package com.welribex.framework.dao.hibernate;

import com.welribex.framework.dao.util.ObjectCache;

import org.springframework.transaction.annotation.Transactional;

/**
 * An ObjectCache over a BaseHibernateDaoSupport; its writes reach the cache when the transaction commits.
 */
@Transactional
public class CachedHibernateDaoSupport<T> extends ObjectCache<T> {

  public CachedHibernateDaoSupport(Class<T> entityClass) {
    super(new BaseHibernateDaoSupport<T>(entityClass));
  }
}

// Stand-in for the framework's CachedMongoDBDaoSupport (the maker's framework can't be had): a Mongo DAO that answers reads from memory.
package com.welribex.framework.dao.mongo;

import com.welribex.framework.dao.util.ObjectCache;

/**
 * An ObjectCache over a BaseMongoDBDaoSupport; its writes reach the cache when the collection has taken them.
 */
public class CachedMongoDBDaoSupport<T> extends ObjectCache<T> {

  public CachedMongoDBDaoSupport(Class<T> entityClass) {
    super(new BaseMongoDBDaoSupport<T>(entityClass));
  }
}

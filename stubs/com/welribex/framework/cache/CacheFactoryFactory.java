// Stand-in for the framework's CacheFactoryFactory (the maker's framework can't be had): the cluster-wide ("global") cache factory, which on one node is this process's.
package com.welribex.framework.cache;

public class CacheFactoryFactory {

  private final CacheFactory globalCacheFactory = new CacheFactory();

  public CacheFactory getGlobalCacheFactory() {
    return globalCacheFactory;
  }
}

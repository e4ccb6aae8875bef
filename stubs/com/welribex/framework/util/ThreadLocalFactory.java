// Stand-in for the framework's ThreadLocalFactory (the maker's framework can't be had): makes a thread-local holder.
package com.welribex.framework.util;

public class ThreadLocalFactory {

  public static <T> ThreadLocal<T> createThreadLocal(Class<T> type) {
    return new ThreadLocal<T>();
  }
}

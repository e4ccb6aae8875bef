// Stand-in for the framework's ThreadUserFactory (the maker's framework can't be had): tells who the current thread acts as.
package com.welribex.framework.security;

public interface ThreadUserFactory {
  User currentUser();
}

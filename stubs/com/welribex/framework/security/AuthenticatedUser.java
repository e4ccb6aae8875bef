// Stand-in for the framework's AuthenticatedUser (the maker's framework can't be had): the user of the current session.
package com.welribex.framework.security;

import org.springframework.security.core.Authentication;

public interface AuthenticatedUser extends User {
  boolean isAnonymousUser();

  boolean isAuthenticated();

  /** The Spring Security authentication of a signed-in user, null for an anonymous one. */
  Authentication getAuthentication();

  Object getPrincipal();
}

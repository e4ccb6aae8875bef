// Stand-in for the framework's ApplicationThreadUserFactory (the maker's framework can't be had): only its SYSTEM identity is used.
package com.welribex.framework.security;

public class ApplicationThreadUserFactory {
  /** The identity the application itself acts as when no user is signed in. */
  public static final SystemIdentity SYSTEM = new SystemIdentity("SYSTEM", "SYSTEM");

  public static final class SystemIdentity {
    private final String userId;
    private final String userName;

    SystemIdentity(String userId, String userName) {
      this.userId = userId;
      this.userName = userName;
    }

    public String getUserId() {
      return userId;
    }

    public String getUserName() {
      return userName;
    }
  }
}

// Stand-in for the framework's UUID (the maker's framework can't be had): a random UUID as 32 hex digits.
package com.welribex.framework.util;

public class UUID {

  public static String generateUUID() {
    return java.util.UUID.randomUUID().toString().replace("-", "");
  }
}

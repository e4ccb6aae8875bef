// Stand-in for the framework's StringUtils (the maker's framework can't be had): null-safe string helpers.
package com.welribex.framework.util;

import java.util.Collection;

public class StringUtils {

  public static boolean isEmpty(String text) {
    return text == null || text.isEmpty();
  }

  /** True when both are equal or both null. */
  public static boolean compare(String one, String other) {
    return one == null ? other == null : one.equals(other);
  }

  public static String join(Collection<?> values, char separator) {
    return org.apache.commons.lang3.StringUtils.join(values, separator);
  }
}

// Stand-in for the framework's DomainObjectUtils (the maker's framework can't be had): a domain object's display name, and updating one from a Map.
package com.welribex.framework.util;

import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

public class DomainObjectUtils {

  /** Its "name", else its "userName", else its string form. */
  public static String getObjectName(Object object) {
    BeanWrapper wrapper = new BeanWrapperImpl(object);
    for (String property : new String[] { "name", "userName" }) {
      if (wrapper.isReadableProperty(property) && wrapper.getPropertyValue(property) != null) {
        return String.valueOf(wrapper.getPropertyValue(property));
      }
    }
    return String.valueOf(object);
  }

  @SuppressWarnings("unchecked")
  public static void updateDomainObjectByMap(Object object, Map<?, ?> values) {
    BeanUpdater.updateObject(object, (Map<String, ?>) values);
  }
}

// Stand-in for the framework's BeanUpdater (the maker's framework can't be had): sets a bean's writable properties from a JSONObject or Map; nested objects become beans and arrays lists of the element type.
package com.welribex.framework.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.support.DefaultConversionService;

public class BeanUpdater {

  public static void updateObject(Object bean, JSONObject json) {
    updateObject(bean, json.toMap());
  }

  /** Keys that are not writable properties of the bean are left out. */
  public static void updateObject(Object bean, Map<String, ?> values) {
    BeanWrapper wrapper = new BeanWrapperImpl(bean);
    wrapper.setConversionService(DefaultConversionService.getSharedInstance());
    for (Map.Entry<String, ?> entry : values.entrySet()) {
      if (wrapper.isWritableProperty(entry.getKey())) {
        wrapper.setPropertyValue(entry.getKey(), convert(entry.getValue(), wrapper.getPropertyTypeDescriptor(entry.getKey())));
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static Object convert(Object value, TypeDescriptor type) {
    if (value instanceof JSONObject) {
      value = ((JSONObject) value).toMap();
    } else if (value instanceof JSONArray) {
      value = ((JSONArray) value).toList();
    } else if (JSONObject.NULL.equals(value)) {
      return null;
    }
    if (value instanceof Map && !type.isMap() && type.getType() != Object.class) {
      Object nested = org.springframework.beans.BeanUtils.instantiateClass(type.getType());
      updateObject(nested, (Map<String, ?>) value);
      return nested;
    }
    if (value instanceof Collection && type.getElementTypeDescriptor() != null) {
      List<Object> list = new ArrayList<Object>();
      for (Object element : (Collection<?>) value) {
        list.add(convert(element, type.getElementTypeDescriptor()));
      }
      return list;
    }
    if (Date.class.isAssignableFrom(type.getType())) {
      return DateUtils.toDate(value);
    }
    return value;
  }
}

// Stand-in for the framework's BeanUtils (the maker's framework can't be had): the meta of a bean class, a JSON array of its fields {"name", "type"} with types as a grid reads them (string, int, float, boolean, date, auto).
package com.welribex.framework.util;

import java.beans.PropertyDescriptor;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.ClassUtils;

public class BeanUtils {

  public static JSONArray getMeta(Class<?> type) {
    JSONArray fields = new JSONArray();
    for (PropertyDescriptor property : org.springframework.beans.BeanUtils.getPropertyDescriptors(type)) {
      if (property.getReadMethod() != null && !"class".equals(property.getName())) {
        fields.put(new JSONObject().put("name", property.getName()).put("type", fieldType(property.getPropertyType())));
      }
    }
    return fields;
  }

  private static String fieldType(Class<?> type) {
    type = ClassUtils.resolvePrimitiveIfNecessary(type);
    if (type == String.class || type.isEnum()) {
      return "string";
    } else if (type == Integer.class || type == Long.class || type == Short.class || type == Byte.class) {
      return "int";
    } else if (Number.class.isAssignableFrom(type)) {
      return "float";
    } else if (type == Boolean.class) {
      return "boolean";
    } else if (Date.class.isAssignableFrom(type)) {
      return "date";
    }
    return "auto";
  }
}

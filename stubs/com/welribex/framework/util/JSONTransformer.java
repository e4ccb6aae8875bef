// Stand-in for the framework's JSONTransformer (the maker's framework can't be had): turns Java values into org.json values.
package com.welribex.framework.util;

import java.beans.PropertyDescriptor;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.persistence.ManyToOne;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Beans and maps become JSONObjects, collections and arrays JSONArrays, dates milliseconds, enums their
 * names. A back reference (a @ManyToOne getter, e.g. an account's owner) and a reference back to an object
 * being written are left out.
 */
public class JSONTransformer {

  public Object transformPojo2Jso(Object pojo) {
    return transform(pojo, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
  }

  private Object transform(Object value, Set<Object> path) {
    if (JSONObject.NULL.equals(value)) {
      return JSONObject.NULL;
    } else if (value instanceof String || value instanceof Number || value instanceof Boolean
        || value instanceof JSONObject || value instanceof JSONArray) {
      return value;
    } else if (value instanceof Date) {
      return ((Date) value).getTime();
    } else if (value instanceof Enum || value instanceof Character) {
      return value.toString();
    } else if (!path.add(value)) {
      return null;
    }
    try {
      if (value instanceof Map) {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
          json.put(String.valueOf(entry.getKey()), transform(entry.getValue(), path));
        }
        return json;
      } else if (value instanceof Collection || value.getClass().isArray()) {
        JSONArray json = new JSONArray();
        for (Object element : value instanceof Collection ? (Collection<?>) value : CollectionUtils.arrayToList(value)) {
          Object transformed = transform(element, path);
          if (transformed != null) {
            json.put(transformed);
          }
        }
        return json;
      }
      JSONObject json = new JSONObject();
      for (PropertyDescriptor property : BeanUtils.getPropertyDescriptors(ClassUtils.getUserClass(value))) {
        if (property.getReadMethod() != null && !"class".equals(property.getName())
            && AnnotationUtils.findAnnotation(property.getReadMethod(), ManyToOne.class) == null) {
          json.put(property.getName(), transform(ReflectionUtils.invokeMethod(property.getReadMethod(), value), path));
        }
      }
      return json;
    } finally {
      path.remove(value);
    }
  }
}

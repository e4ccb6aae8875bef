// Stand-in for the framework's RequestParameters (the maker's framework can't be had): a REST call's parameters (a String, a String[] when repeated, or a JSON body value), read as the type asked for.
package com.welribex.framework.rest;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.SimpleTypeConverter;

import com.welribex.framework.util.DateUtils;

public class RequestParameters {

  private final Map<String, Object> values;

  public RequestParameters(Map<String, Object> values) {
    this.values = values;
  }

  /** The value as given (JSON null reads as null). */
  @SuppressWarnings("unchecked")
  public <T> T getParameter(String name) {
    Object value = values.get(name);
    return JSONObject.NULL.equals(value) ? null : (T) value;
  }

  /** The value converted to type; an empty string reads as null for any type but String. */
  @SuppressWarnings("unchecked")
  public <T> T getParameter(String name, Class<T> type) {
    Object value = getParameter(name);
    if (value == null || type.isInstance(value)) {
      return (T) value;
    }
    if ("".equals(value)) {
      return null;
    }
    if (type == Date.class) {
      return (T) DateUtils.toDate(value);
    }
    if (value instanceof String && ((String) value).startsWith("[")) {
      value = new JSONArray((String) value);
    }
    if (value instanceof JSONArray) {
      value = ((JSONArray) value).toList();
    } else if (type == List.class) {
      value = Arrays.asList(value instanceof String[] ? (String[]) value : StringUtils.split(value.toString(), ','));
    }
    return new SimpleTypeConverter().convertIfNecessary(value, type);
  }
}

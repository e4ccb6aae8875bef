// Stand-in part of the framework's Mongo DAOs (the maker's framework can't be had): bean <-> document mapping.
package com.welribex.framework.dao.mongo;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.springframework.beans.BeanUtils;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * A bean is a document of its properties (public getter and setter; @Transient and @ManyToOne
 * getters skipped). Strings, numbers, booleans and dates stay as they are, enums go by name,
 * collections and arrays become arrays, maps and other beans sub-documents. Loading goes back
 * through the setters, converting by their (generic) parameter types.
 */
class DocumentMapper {

  private DocumentMapper() {
  }

  static Object toStore(Object value) {
    if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
        || value instanceof Date) {
      return value;
    }
    if (value instanceof Enum) {
      return ((Enum<?>) value).name();
    }
    if (value instanceof Collection || value instanceof Object[]) {
      BasicDBList list = new BasicDBList();
      for (Object element : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value) {
        list.add(toStore(element));
      }
      return list;
    }
    BasicDBObject document = new BasicDBObject();
    if (value instanceof Map) {
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        document.put(String.valueOf(entry.getKey()), toStore(entry.getValue()));
      }
      return document;
    }
    for (PropertyDescriptor property : properties(value.getClass())) {
      try {
        document.put(property.getName(), toStore(property.getReadMethod().invoke(value)));
      } catch (Exception e) {
        throw new IllegalStateException("cannot read " + property.getName() + " of " + value.getClass().getName(), e);
      }
    }
    return document;
  }

  static DBObject toDocument(Object bean) {
    DBObject document = (DBObject) toStore(bean);
    document.put("_id", document.get("id"));
    return document;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  static Object fromStore(Object value, Type type) {
    Class<?> raw = type instanceof Class ? (Class<?>) type
        : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
    if (value == null || raw == Object.class && !(value instanceof DBObject)) {
      return value;
    }
    if (Collection.class.isAssignableFrom(raw) || raw.isArray() || raw == Object.class && value instanceof List) {
      Type element = raw.isArray() ? raw.getComponentType() : typeArgument(type, 0);
      Collection<Object> collection = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<Object>() : new ArrayList<Object>();
      for (Object item : (List<?>) value) {
        collection.add(fromStore(item, element));
      }
      if (raw.isArray()) {
        return collection.toArray((Object[]) Array.newInstance(raw.getComponentType(), collection.size()));
      }
      return collection;
    }
    if (Map.class.isAssignableFrom(raw) || raw == Object.class) {
      Map<String, Object> map = new LinkedHashMap<String, Object>();
      for (String key : ((DBObject) value).keySet()) {
        map.put(key, fromStore(((DBObject) value).get(key), typeArgument(type, 1)));
      }
      return map;
    }
    if (raw.isEnum()) {
      return Enum.valueOf((Class<Enum>) raw, (String) value);
    }
    if (value instanceof Number && raw != Number.class) {
      return numberOf((Number) value, raw);
    }
    if (!(value instanceof DBObject)) {
      return value;
    }
    return toBean((DBObject) value, raw);
  }

  static <T> T toBean(DBObject document, Class<T> type) {
    T bean = BeanUtils.instantiateClass(type);
    for (PropertyDescriptor property : properties(type)) {
      if (document.containsField(property.getName())) {
        Method setter = property.getWriteMethod();
        try {
          setter.invoke(bean, fromStore(document.get(property.getName()), setter.getGenericParameterTypes()[0]));
        } catch (Exception e) {
          throw new IllegalStateException("cannot set " + property.getName() + " of " + type.getName(), e);
        }
      }
    }
    return bean;
  }

  private static List<PropertyDescriptor> properties(Class<?> type) {
    List<PropertyDescriptor> list = new ArrayList<PropertyDescriptor>();
    for (PropertyDescriptor property : BeanUtils.getPropertyDescriptors(type)) {
      Method getter = property.getReadMethod();
      if (getter != null && property.getWriteMethod() != null
          && AnnotationUtils.findAnnotation(getter, Transient.class) == null
          && AnnotationUtils.findAnnotation(getter, ManyToOne.class) == null) {
        list.add(property);
      }
    }
    return list;
  }

  private static Type typeArgument(Type type, int index) {
    if (type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments().length > index) {
      Type argument = ((ParameterizedType) type).getActualTypeArguments()[index];
      return argument;
    }
    return Object.class;
  }

  private static Object numberOf(Number number, Class<?> type) {
    if (type == int.class || type == Integer.class) {
      return number.intValue();
    } else if (type == long.class || type == Long.class) {
      return number.longValue();
    } else if (type == double.class || type == Double.class) {
      return number.doubleValue();
    } else if (type == float.class || type == Float.class) {
      return number.floatValue();
    } else if (type == short.class || type == Short.class) {
      return number.shortValue();
    } else if (type == byte.class || type == Byte.class) {
      return number.byteValue();
    }
    return number;
  }
}

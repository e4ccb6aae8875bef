// Stand-in for the framework's ResultSet (the maker's framework can't be had): a page of objects written as rows of their properties, with extra or replaced fields computed per row; as JSON {"rows": [...], "total": n}.
package com.welribex.framework.rest;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.util.ClassUtils;

import com.welribex.framework.dao.util.PaginationSupport;

public class ResultSet {

  private final PaginationSupport<?> page;
  private final Map<String, Fetcher<?>> fields = new LinkedHashMap<String, Fetcher<?>>();

  public ResultSet(PaginationSupport<?> page) {
    this.page = page;
  }

  public void addField(String name, Fetcher<?> fetcher) {
    fields.put(name, fetcher);
  }

  public long getTotal() {
    return page.getTotalCount();
  }

  public List<Map<String, Object>> getRows() {
    List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    for (Object item : page.getItems()) {
      Row row = new Row(item);
      Map<String, Object> values = new LinkedHashMap<String, Object>();
      for (PropertyDescriptor property : BeanUtils.getPropertyDescriptors(ClassUtils.getUserClass(item))) {
        if (property.getReadMethod() != null && !"class".equals(property.getName())) {
          values.put(property.getName(), row.getValue(property.getName()));
        }
      }
      for (Map.Entry<String, Fetcher<?>> field : fields.entrySet()) {
        values.put(field.getKey(), field.getValue().fetch(row, field.getKey()));
      }
      rows.add(values);
    }
    return rows;
  }

  public interface Fetcher<T> {
    T fetch(Row row, Object propName);
  }

  public static class Row {

    private final Object original;

    Row(Object original) {
      this.original = original;
    }

    public Object getOriginal() {
      return original;
    }

    public Object getValue(String name) {
      return new BeanWrapperImpl(original).getPropertyValue(name);
    }
  }
}

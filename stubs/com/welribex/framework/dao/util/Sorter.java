// Stand-in for the framework's Sorter (the maker's framework can't be had): one property and its direction.
package com.welribex.framework.dao.util;

public class Sorter {

  private String property;
  private boolean ascending = true;

  public Sorter asc(String property) {
    this.property = property;
    this.ascending = true;
    return this;
  }

  public Sorter desc(String property) {
    this.property = property;
    this.ascending = false;
    return this;
  }

  public String getProperty() {
    return property;
  }

  public boolean isAscending() {
    return ascending;
  }
}

// Stand-in for the framework's PaginationSupport (the maker's framework can't be had): one page of items and the total.
package com.welribex.framework.dao.util;

import java.util.List;

public class PaginationSupport<T> {

  private final List<T> items;
  private final int totalCount;
  private final int offset;
  private final int pageSize;
  private final int index;

  public PaginationSupport(List<T> items, int totalCount, int offset, int pageSize) {
    this(items, totalCount, offset, pageSize, pageSize > 0 ? offset / pageSize : 0);
  }

  /** index is the number of the page (from 0). */
  public PaginationSupport(List<T> items, int totalCount, int offset, int pageSize, int index) {
    this.items = items;
    this.totalCount = totalCount;
    this.offset = offset;
    this.pageSize = pageSize;
    this.index = index;
  }

  public List<T> getItems() {
    return items;
  }

  public int getTotalCount() {
    return totalCount;
  }

  public int getOffset() {
    return offset;
  }

  public int getPageSize() {
    return pageSize;
  }

  public int getIndex() {
    return index;
  }
}

// Stand-in for the framework's Range (the maker's framework can't be had): the rows a page starts at and holds.
package com.welribex.framework.dao.util;

/**
 * A window of rows: start is the first row (from 0), limit the row count; a limit of 0 or less
 * means every row from start.
 */
public class Range {

  private final int start;
  private final int limit;

  public Range(int start, int limit) {
    this.start = start;
    this.limit = limit;
  }

  public int getStart() {
    return start;
  }

  public int getLimit() {
    return limit;
  }
}

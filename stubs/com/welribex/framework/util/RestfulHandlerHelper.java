// Stand-in for the framework's RestfulHandlerHelper (the maker's framework can't be had): paging and sorting read from the request parameters start, limit, sort and dir.
package com.welribex.framework.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import com.welribex.framework.dao.util.Range;
import com.welribex.framework.dao.util.Sorter;

public class RestfulHandlerHelper {

  /** start defaults to 0, limit to 0 (every row). */
  public static Range getRange(HttpServletRequest request) {
    return new Range(NumberUtils.toInt(request.getParameter("start")), NumberUtils.toInt(request.getParameter("limit")));
  }

  /** sort and dir (ASC/DESC) of the request, else the property and direction given. */
  public static Sorter getSorter(HttpServletRequest request, String property, boolean ascending) {
    String sort = StringUtils.defaultIfBlank(request.getParameter("sort"), property);
    String dir = request.getParameter("dir");
    boolean asc = StringUtils.isBlank(dir) ? ascending : !"DESC".equalsIgnoreCase(dir);
    return asc ? new Sorter().asc(sort) : new Sorter().desc(sort);
  }
}

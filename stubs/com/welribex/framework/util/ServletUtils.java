// Stand-in for the framework's ServletUtils (the maker's framework can't be had): the client's address and the application's base URL of a request.
package com.welribex.framework.util;

import javax.servlet.http.HttpServletRequest;

public class ServletUtils {

  public static String getRemoteAddr(HttpServletRequest request) {
    return request.getRemoteAddr();
  }

  /** scheme://host[:port]/contextPath, e.g. "http://localhost:8080/app". */
  public static String getFullContextPath(HttpServletRequest request) {
    int port = request.getServerPort();
    boolean defaultPort = "http".equals(request.getScheme()) && port == 80 || "https".equals(request.getScheme()) && port == 443;
    return request.getScheme() + "://" + request.getServerName() + (defaultPort ? "" : ":" + port) + request.getContextPath();
  }
}

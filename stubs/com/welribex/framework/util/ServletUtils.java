// Stand-in for the framework's ServletUtils (the maker's framework can't be had): the client's address (through proxies) and the application's base URL of a request.
package com.welribex.framework.util;

import javax.servlet.http.HttpServletRequest;

public class ServletUtils {

  /** The client's address a proxy forwards (the first of X-Forwarded-For), else the peer's. */
  public static String getRemoteAddr(HttpServletRequest request) {
    String forwarded = request.getHeader("X-Forwarded-For");
    if (forwarded != null && !forwarded.trim().isEmpty()) {
      return forwarded.split(",")[0].trim();
    }
    return request.getRemoteAddr();
  }

  /** scheme://host[:port]/contextPath, e.g. "http://localhost:8080/app". */
  public static String getFullContextPath(HttpServletRequest request) {
    int port = request.getServerPort();
    boolean defaultPort = "http".equals(request.getScheme()) && port == 80 || "https".equals(request.getScheme()) && port == 443;
    return request.getScheme() + "://" + request.getServerName() + (defaultPort ? "" : ":" + port) + request.getContextPath();
  }
}

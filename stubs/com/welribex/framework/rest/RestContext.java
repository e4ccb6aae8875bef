// Stand-in for the framework's RestContext (the maker's framework can't be had): the HTTP exchange of a REST call.
package com.welribex.framework.rest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestContext {

  private final HttpServletRequest request;

  public RestContext(HttpServletRequest request, HttpServletResponse response) {
    this.request = request;
  }

  public HttpServletRequest getHttpServletRequest() {
    return request;
  }
}

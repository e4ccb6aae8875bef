// Stand-in for the web application's OpenID provider endpoint (/server) and identity page (/openid/u).
package com.welribex.host;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.support.WebApplicationContextUtils;

import com.welribex.usersystem.security.openid.OpenID4JavaServer;

public class OpenIDServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    OpenID4JavaServer server = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext())
        .getBean(OpenID4JavaServer.class);
    if ("/server".equals(request.getServletPath())) {
      try {
        server.processRequest(request, response);
      } catch (Exception e) {
        throw new ServletException(e);
      }
    } else {
      server.fixUrls(request);
      response.setContentType("text/html;charset=UTF-8");
      response.getWriter().write("<html><head><link rel=\"openid2.provider\" href=\"" + server.getOpEndpointUrl()
          + "\"/></head></html>");
    }
  }
}

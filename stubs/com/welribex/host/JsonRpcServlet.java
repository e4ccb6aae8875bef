// Stand-in for the framework's JSON-RPC endpoint: hands each call to jabsorb's bridge.
package com.welribex.host;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;

import org.springframework.util.StreamUtils;
import org.jabsorb.JSONRPCBridge;
import org.json.JSONObject;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class JsonRpcServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    JSONRPCBridge bridge = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext())
        .getBean(JSONRPCBridge.class);
    JSONObject call = new JSONObject(StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8));
    response.setContentType("application/json;charset=UTF-8");
    response.getWriter().write(bridge.call(new Object[] { request }, call).toString());
  }
}

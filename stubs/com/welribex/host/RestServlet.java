// Stand-in for the framework's REST dispatcher: /service/rest/{service}[/{id}]/{action} calls the
// @ActionMethod of the @RestService bean, binding its parameters, and answers json, ext-grid,
// ext-treegrid or a FreeMarker view.
package com.welribex.host;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.SimpleTypeConverter;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.StreamUtils;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.ModelAndView;

import com.welribex.framework.dao.util.PaginationSupport;
import com.welribex.framework.dao.util.Range;
import com.welribex.framework.dao.util.Sorter;
import com.welribex.framework.rest.ActionMethod;
import com.welribex.framework.rest.RequestParameters;
import com.welribex.framework.rest.RestContext;
import com.welribex.framework.rest.RestService;
import com.welribex.framework.rest.ResultSet;
import com.welribex.framework.rest.bind.annotation.ParameterObject;
import com.welribex.framework.rest.bind.annotation.ParameterVariable;
import com.welribex.framework.rest.bind.annotation.ResourceVariable;
import com.welribex.framework.util.BeanUpdater;
import com.welribex.framework.util.JSONTransformer;
import com.welribex.framework.util.RestfulHandlerHelper;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;

public class RestServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  private final Configuration views = new Configuration(Configuration.VERSION_2_3_23);
  private final JSONTransformer transformer = new JSONTransformer();

  public RestServlet() {
    views.setTemplateLoader(new ClassTemplateLoader(RestServlet.class, "/"));
    views.setDefaultEncoding("UTF-8");
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    request.setCharacterEncoding("UTF-8");
    String[] path = StringUtils.split(StringUtils.defaultString(request.getPathInfo()), '/');
    if (path.length < 2 || path.length > 3) {
      response.sendError(404);
      return;
    }
    Object service = findService(path[0]);
    Method method = service == null ? null : findAction(AopUtils.getTargetClass(service), path[path.length - 1]);
    if (method == null) {
      response.sendError(404);
      return;
    }
    ActionMethod action = AnnotationUtils.findAnnotation(method, ActionMethod.class);
    String body = StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8).trim();
    JSONObject json = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
    Object result;
    try {
      Object[] args = bind(method, action, path.length == 3 ? path[1] : null, json, request, response);
      result = method.invoke(service, args);
    } catch (InvocationTargetException e) {
      throw new ServletException(e.getTargetException());
    } catch (Exception e) {
      throw new ServletException(e);
    }
    try {
      render(action.response(), result, response);
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }

  private Object findService(String name) {
    ApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
    for (Object bean : context.getBeansWithAnnotation(RestService.class).values()) {
      Class<?> type = AopUtils.getTargetClass(bean);
      String serviceName = AnnotationUtils.findAnnotation(type, RestService.class).name();
      if (StringUtils.isEmpty(serviceName)) {
        serviceName = "us." + StringUtils.removeEnd(type.getSimpleName(), "Service");
      }
      if (serviceName.equals(name)) {
        return bean;
      }
    }
    return null;
  }

  private Method findAction(Class<?> type, String name) {
    for (Method method : type.getMethods()) {
      if (method.getName().equals(name) && !method.isBridge() && AnnotationUtils.findAnnotation(method, ActionMethod.class) != null) {
        return method;
      }
    }
    return null;
  }

  private Object[] bind(Method method, ActionMethod action, String id, JSONObject json, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    Class<?>[] types = method.getParameterTypes();
    Annotation[][] annotations = method.getParameterAnnotations();
    Object[] args = new Object[types.length];
    SimpleTypeConverter converter = new SimpleTypeConverter();
    for (int i = 0; i < types.length; i++) {
      Class<?> type = types[i];
      if (has(annotations[i], ResourceVariable.class)) {
        args[i] = converter.convertIfNecessary(id, type);
      } else if (has(annotations[i], ParameterVariable.class)) {
        String name = get(annotations[i], ParameterVariable.class).value();
        Object value = request.getParameter(name) != null ? request.getParameter(name) : json.opt(name);
        args[i] = converter.convertIfNecessary(value, type);
      } else if (has(annotations[i], ParameterObject.class)) {
        if (type == JSONObject.class) {
          args[i] = json;
        } else {
          args[i] = BeanUtils.instantiateClass(type);
          BeanUpdater.updateObject(args[i], json);
        }
      } else if (type == RequestParameters.class) {
        args[i] = new RequestParameters(parameters(request, "json".equals(action.request()) ? json : null));
      } else if (type == Range.class) {
        args[i] = RestfulHandlerHelper.getRange(request);
      } else if (type == Sorter.class) {
        args[i] = request.getParameter("sort") == null ? null
            : RestfulHandlerHelper.getSorter(request, request.getParameter("sort"), !"DESC".equalsIgnoreCase(request.getParameter("dir")));
      } else if (type == RestContext.class) {
        args[i] = new RestContext(request, response);
      } else if (type == HttpServletRequest.class) {
        args[i] = request;
      } else if (type == HttpServletResponse.class) {
        args[i] = response;
      }
    }
    return args;
  }

  /** Query and form parameters (a String, or a String[] when repeated), then the JSON body's fields. */
  private Map<String, Object> parameters(HttpServletRequest request, JSONObject json) {
    Map<String, Object> values = new HashMap<String, Object>();
    for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
      values.put(entry.getKey(), entry.getValue().length == 1 ? entry.getValue()[0] : entry.getValue());
    }
    if (json != null) {
      for (String key : json.keySet()) {
        values.put(key, json.get(key));
      }
    }
    return values;
  }

  private void render(String kind, Object result, HttpServletResponse response) throws Exception {
    if ("view".equals(kind)) {
      ModelAndView view = (ModelAndView) result;
      response.setContentType("text/html;charset=UTF-8");
      views.getTemplate(view.getViewName() + ".ftl").process(view.getModel(), response.getWriter());
      return;
    }
    Object answer = toJson(result instanceof PaginationSupport ? new ResultSet((PaginationSupport<?>) result) : result);
    response.setContentType("application/json;charset=UTF-8");
    response.getWriter().write(JSONObject.valueToString(answer));
  }

  private Object toJson(Object value) throws Exception {
    if (value == null || value instanceof JSONObject || value instanceof JSONArray) {
      return value;
    }
    return transformer.transformPojo2Jso(value);
  }

  private static boolean has(Annotation[] annotations, Class<? extends Annotation> type) {
    return get(annotations, type) != null;
  }

  @SuppressWarnings("unchecked")
  private static <A extends Annotation> A get(Annotation[] annotations, Class<A> type) {
    for (Annotation annotation : annotations) {
      if (type.isInstance(annotation)) {
        return (A) annotation;
      }
    }
    return null;
  }
}

// Stand-in for the framework's ProtocolRegistry (the maker's framework can't be had): turns domain objects into URIs "<entity name>://<id>" and back through the @DomainEngine beans; any other string is its own URI.
package com.welribex.framework.protocol;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;

import javax.persistence.Entity;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

import com.welribex.framework.annotation.DomainEngine;

public class ProtocolRegistry implements ApplicationContextAware {

  private static final String SEPARATOR = "://";

  private ApplicationContext context;

  @Override
  public void setApplicationContext(ApplicationContext context) {
    this.context = context;
  }

  public String getURI(Object object) {
    if (object == null || object instanceof String) {
      return (String) object;
    }
    return scheme(ClassUtils.getUserClass(object)) + SEPARATOR + new BeanWrapperImpl(object).getPropertyValue("id");
  }

  public Object getObject(String uri) {
    return getObject(uri, Object.class);
  }

  /** The object the URI names, read by the @DomainEngine.R method for its type; null if none. */
  public <T> T getObject(String uri, Class<T> type) {
    int at = uri == null ? -1 : uri.indexOf(SEPARATOR);
    if (at < 0) {
      return null;
    }
    for (Object engine : context.getBeansWithAnnotation(DomainEngine.class).values()) {
      for (Class<?> domainType : engineAnnotation(engine).types()) {
        if (type.isAssignableFrom(domainType) && uri.substring(0, at).equals(scheme(domainType))) {
          Method read = engineMethod(engine, DomainEngine.R.class, domainType);
          return read == null ? null : type.cast(ReflectionUtils.invokeMethod(read, engine, uri.substring(at + SEPARATOR.length())));
        }
      }
    }
    return null;
  }

  private static Method engineMethod(Object engine, Class<? extends Annotation> kind, Class<?> domainType) {
    for (Method method : ReflectionUtils.getUniqueDeclaredMethods(ClassUtils.getUserClass(AopUtils.getTargetClass(engine)))) {
      Annotation annotation = method.getAnnotation(kind);
      if (annotation != null) {
        Object type = AnnotationUtils.getValue(annotation, "type");
        if (type == domainType || type == Object.class && Arrays.asList(engineAnnotation(engine).types()).contains(domainType)) {
          return method;
        }
      }
    }
    return null;
  }

  private static DomainEngine engineAnnotation(Object engine) {
    return AnnotationUtils.findAnnotation(AopUtils.getTargetClass(engine), DomainEngine.class);
  }

  /** The JPA entity name of the type, else its simple name in lower case. */
  private static String scheme(Class<?> type) {
    Entity entity = AnnotationUtils.findAnnotation(type, Entity.class);
    return entity != null && !entity.name().isEmpty() ? entity.name() : type.getSimpleName().toLowerCase(Locale.ENGLISH);
  }
}

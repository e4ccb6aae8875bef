// Stand-in for the framework's BaseDomainObjectServiceSupport (the maker's framework can't be had): the base of a REST service over one domain type T.
package com.welribex.framework.rest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.core.GenericTypeResolver;
import org.springframework.util.ClassUtils;

import com.welribex.framework.util.BeanUtils;

public abstract class BaseDomainObjectServiceSupport<T> {

  /** Overridden by every service that creates; the stand-in creates nothing itself. */
  public Object create(T entity) {
    throw new UnsupportedOperationException("create");
  }

  /** The meta of T (see BeanUtils.getMeta) with the named extra fields added. */
  protected Object extrametas(String... names) {
    JSONArray meta = BeanUtils.getMeta(GenericTypeResolver.resolveTypeArgument(ClassUtils.getUserClass(getClass()),
        BaseDomainObjectServiceSupport.class));
    for (String name : names) {
      meta.put(new JSONObject().put("name", name).put("type", "auto"));
    }
    return meta;
  }
}

// Stand-in for the framework's BaseDomainObjectServiceSupport (the maker's framework can't be had): the base of a REST service over one domain type T.
package com.welribex.framework.rest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;
import org.springframework.util.ClassUtils;

import com.welribex.framework.annotation.DomainEngine;
import com.welribex.framework.protocol.ProtocolRegistry;
import com.welribex.framework.service.ServiceResult;
import com.welribex.framework.util.BeanUtils;

public abstract class BaseDomainObjectServiceSupport<T> {

  @Autowired
  private ProtocolRegistry protocolRegistry;

  /** Creates the object through the @DomainEngine.C method for its type. */
  public Object create(T entity) {
    protocolRegistry.invoke(DomainEngine.C.class, ClassUtils.getUserClass(entity), entity);
    return new ServiceResult(1, entity);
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

// Stand-in for the framework's classpath-protocol template loader (the maker's framework can't be had): loads a template named "classpath:<path>" from the class path.
package com.welribex.framework.template;

import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.ClassUtils;

import freemarker.cache.URLTemplateLoader;

public class ClasspathProtocolFreeMarkerTemplateLoader extends URLTemplateLoader {

  private static final String PROTOCOL = "classpath:";

  @Override
  protected URL getURL(String name) {
    if (!name.startsWith(PROTOCOL)) {
      return null;
    }
    return ClassUtils.getDefaultClassLoader().getResource(StringUtils.removeStart(name.substring(PROTOCOL.length()), "/"));
  }
}

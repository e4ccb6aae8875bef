// Stand-in for the framework's string-protocol template loader (the maker's framework can't be had): a template named "string:<text>" is the text itself.
package com.welribex.framework.template;

import java.io.Reader;
import java.io.StringReader;

import freemarker.cache.TemplateLoader;

public class StringProtocolFreeMarkerTemplateLoader implements TemplateLoader {

  private static final String PROTOCOL = "string:";

  @Override
  public Object findTemplateSource(String name) {
    return name.startsWith(PROTOCOL) ? name.substring(PROTOCOL.length()) : null;
  }

  @Override
  public long getLastModified(Object templateSource) {
    return -1;
  }

  @Override
  public Reader getReader(Object templateSource, String encoding) {
    return new StringReader((String) templateSource);
  }

  @Override
  public void closeTemplateSource(Object templateSource) {
  }
}

// Stand-in for the framework's FreeMarkerConfigurer (the maker's framework can't be had): Spring's, with localized lookup off, so a "string:" template's text is never rewritten into a locale variant name.
package com.welribex.framework.template;

import freemarker.template.Configuration;

public class FreeMarkerConfigurer extends org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer {

  @Override
  protected void postProcessConfiguration(Configuration config) {
    config.setLocalizedLookup(false);
  }
}

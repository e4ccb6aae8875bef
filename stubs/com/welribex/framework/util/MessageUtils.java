// Stand-in for the framework's MessageUtils (the maker's framework can't be had): a value's text in the current locale, from the "messages" resource bundle.
package com.welribex.framework.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.springframework.context.i18n.LocaleContextHolder;

public class MessageUtils {

  /** The key is "<enum class name>.<constant>" for an enum, else the value's string form. */
  public static String getLocaleMessage(Object value, String defaultMessage) {
    String key = value instanceof Enum ? ((Enum<?>) value).getDeclaringClass().getName() + "." + ((Enum<?>) value).name()
        : String.valueOf(value);
    try {
      return ResourceBundle.getBundle("messages", LocaleContextHolder.getLocale()).getString(key);
    } catch (MissingResourceException e) {
      return defaultMessage;
    }
  }
}

// Stand-in for the framework's DateUtils (the maker's framework can't be had): day bounds and reading dates from request/JSON values.
package com.welribex.framework.util;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class DateUtils {

  private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

  /** 00:00:00.000 of the date's day. */
  public static Date dayStart(Date date) {
    return org.apache.commons.lang3.time.DateUtils.truncate(date, Calendar.DATE);
  }

  /** 23:59:59.999 of the date's day. */
  public static Date dayEnd(Date date) {
    return new Date(org.apache.commons.lang3.time.DateUtils.addDays(dayStart(date), 1).getTime() - 1);
  }

  /** A Date, milliseconds (a number or digits) or a text in one of PATTERNS; null or "" is null. */
  public static Date toDate(Object value) {
    if (value == null || value instanceof Date) {
      return (Date) value;
    }
    if (value instanceof Number) {
      return new Date(((Number) value).longValue());
    }
    String text = value.toString().trim();
    if (text.isEmpty()) {
      return null;
    } else if (StringUtils.isNumeric(text)) {
      return new Date(Long.parseLong(text));
    }
    try {
      return org.apache.commons.lang3.time.DateUtils.parseDateStrictly(text, PATTERNS);
    } catch (ParseException e) {
      throw new IllegalArgumentException("Not a date: " + text, e);
    }
  }
}

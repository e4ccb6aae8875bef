// Stand-in for the framework's IDNumberUtil (the maker's framework can't be had): reads a Chinese resident ID number.
package com.welribex.framework.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IDNumberUtil {

  /** The birthday in an 18-digit (yyyyMMdd at 7-14) or 15-digit (yyMMdd at 7-12, 19yy) number; null if none. */
  public static Date parseBirthday(String idNumber) {
    String number = idNumber.trim();
    String birthday = number.length() == 18 ? number.substring(6, 14) : number.length() == 15 ? "19" + number.substring(6, 12) : null;
    if (birthday == null) {
      return null;
    }
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
    format.setLenient(false);
    try {
      return format.parse(birthday);
    } catch (ParseException e) {
      return null;
    }
  }
}

// Stand-in for the framework's MD5Util (the maker's framework can't be had): a password's MD5 digest in hex.
package com.welribex.framework.util;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public class MD5Util {

  public static String encryptPassword(String password) {
    return DigestUtils.md5DigestAsHex(password.getBytes(StandardCharsets.UTF_8));
  }
}

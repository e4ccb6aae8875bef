/*
 * Collects the user system's shared string constants: ${...} placeholder tokens, fixed
 * 32-character ids for built-in records, the default administrator's profile values, a source name
 * and a resource key.
 */
package com.welribex.usersystem;

/**
 * Abstract only so it cannot be instantiated directly; every member is a static final constant
 * read through the class name.
 */
public abstract class Constants {

  public final static String CURRENTUSER = "${CurrentUser}";
  /**
   * The three-part tokens put a field name before @ and a holder name after it; CURRENTUSER alone
   * has no field part.
   */
  public final static String CURRENTUSER_USERID = "${userId@CurrentUser}";
  public final static String CURRENTUSER_PERSONID = "${personId@CurrentUser}";
  public final static String CURRENTACCOUNT_LOGINID = "${loginId@CurrentAccount}";

  public final static String USERID_GROUPID = "863b0bad52254a399642fe7af2c6567e";

  public final static String DOMAIN_NOTE_PARENTID = "22fc40ab7e3548df96ce0bff6068c9a4";

  public final static String ADMINISTRATOR_USERID = "ea5e012440e2427590f322b3bd89eac9";
  public final static String ADMINISTRATOR_PERSONID = "107033cc135b42ba80e3c6680b133cc8";
  public final static String ADMINISTRATOR_USERNAME = "Administrator";
  public final static String ADMINISTRATOR_NICKNAME = "超级管理员用户";
  public final static String ADMINISTRATOR_DESCRIPTION = "默认超级管理员用户，拥有Admin角色，对系统有不受限制的完全控制权";

  public final static String ADMINISTRATOR_PASSWORD = "password";
  public final static String ADMINISTRATOR_EMAIL = "master@usersystem.example";

  public final static String ADMINISTRATORS_GROUPID = "53bd8042e62c45a6a159a229a0d7e5a1";

  public final static String US_SOURCE_NAME = "UserSystem";

  public final static String RESET_USER_PASSWORD_RESOURCE = "reset-user-password";

}

// Stand-in for the framework's ExecutePermission (the maker's framework can't be had): the execute bit (1).
package com.welribex.framework.security.acl.permission;

import com.welribex.framework.security.acl.IntegerPermission;

public class ExecutePermission extends IntegerPermission {
  public static final ExecutePermission INSTANCE = new ExecutePermission();

  private ExecutePermission() {
    super(1);
  }
}

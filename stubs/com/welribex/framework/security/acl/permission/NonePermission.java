// Stand-in for the framework's NonePermission (the maker's framework can't be had): no bit set.
package com.welribex.framework.security.acl.permission;

import com.welribex.framework.security.acl.IntegerPermission;

public class NonePermission extends IntegerPermission {
  public NonePermission() {
    super(0);
  }
}

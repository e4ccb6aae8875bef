// Stand-in for the framework's security Role (the maker's framework can't be had): a role a user holds.
package com.welribex.framework.security;

import java.io.Serializable;

public interface Role extends Serializable {
  String getId();

  String getName();
}

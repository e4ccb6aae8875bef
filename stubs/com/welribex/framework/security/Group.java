// Stand-in for the framework's security Group (the maker's framework can't be had): a group a user belongs to.
package com.welribex.framework.security;

import java.io.Serializable;

public interface Group extends Serializable {
  String getId();

  String getName();
}

// Stand-in for the framework's DomainObject (the maker's framework can't be had): an object with an id.
package com.welribex.framework.bean;

import java.io.Serializable;

public interface DomainObject extends Serializable {

  String getId();
}

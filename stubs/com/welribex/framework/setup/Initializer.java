// Stand-in for the framework's Initializer (the maker's framework can't be had): a bean whose initialize() runs once the context has started (see FrameworkConfig).
package com.welribex.framework.setup;

public abstract class Initializer {

  public abstract void initialize();
}

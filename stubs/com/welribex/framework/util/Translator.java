// Stand-in for the framework's Translator (the maker's framework can't be had): translates a value, e.g. an id into a name.
package com.welribex.framework.util;

public interface Translator<S, T> {

  T translate(S source);
}

// Stand-in for the framework's NotSupportedException (the maker's framework can't be had): an operation the object does not support.
package com.welribex.framework.exception;

public class NotSupportedException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public NotSupportedException(String message) {
    super(message);
  }
}

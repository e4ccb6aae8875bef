// Stand-in for the framework's BusinessException (the maker's framework can't be had): a checked failure of a business rule.
package com.welribex.framework.exception;

public class BusinessException extends Exception {

  private static final long serialVersionUID = 1L;
}

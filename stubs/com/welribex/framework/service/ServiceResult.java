// Stand-in for the framework's ServiceResult (the maker's framework can't be had): a result code, a message and a result object; a JavaBean so JSON (and jabsorb) can carry it.
package com.welribex.framework.service;

public class ServiceResult {

  private int code;
  private String message;
  private Object result;

  public ServiceResult() {
  }

  public ServiceResult(int code) {
    this.code = code;
  }

  public ServiceResult(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public ServiceResult(int code, Object result) {
    this.code = code;
    this.result = result;
  }

  public ServiceResult(int code, String message, Object result) {
    this.code = code;
    this.message = message;
    this.result = result;
  }

  public int getCode() {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public Object getResult() {
    return result;
  }

  public void setResult(Object result) {
    this.result = result;
  }
}

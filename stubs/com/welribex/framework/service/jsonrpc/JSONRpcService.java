// Stand-in for the framework's JSONRpcService (the maker's framework can't be had): a scanned bean whose public methods are served over JSON-RPC as "<name>.<method>".
package com.welribex.framework.service.jsonrpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Component
public @interface JSONRpcService {

  String name();
}

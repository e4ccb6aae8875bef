// Stand-in for the framework's RestService (the maker's framework can't be had): a scanned bean whose @ActionMethod methods are served at /service/rest/{name}/...; name defaults to "<module>.<class less Service>".
package com.welribex.framework.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Component
public @interface RestService {

  String name() default "";
}

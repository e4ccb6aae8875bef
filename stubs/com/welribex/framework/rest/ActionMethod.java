// Stand-in for the framework's ActionMethod (the maker's framework can't be had): a REST action; request is how the body binds ("json", "pojo"), response how the answer is written ("json", "ext-grid", "ext-treegrid", "view").
package com.welribex.framework.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ActionMethod {

  String request() default "";

  String response() default "json";
}

// Stand-in for the framework's ParameterObject (the maker's framework can't be had): binds the request body (a JSONObject, or a bean for request="pojo").
package com.welribex.framework.rest.bind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface ParameterObject {
}

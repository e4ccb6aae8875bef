// Stand-in for the framework's ParameterVariable (the maker's framework can't be had): binds the request parameter named value.
package com.welribex.framework.rest.bind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface ParameterVariable {

  String value();
}

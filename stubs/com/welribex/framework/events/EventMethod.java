// Stand-in for the framework's EventMethod (the maker's framework can't be had): a call of the method fires "before<name>" and, when it returns, "after<name>" (name = value, else the method name in lower case).
package com.welribex.framework.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventMethod {

  String value() default "";
}

// Stand-in for the framework's ModuleConfig (the maker's framework can't be had): names a module's Spring config; the name prefixes the module's bean names ("us.").
package com.welribex.framework.module;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ModuleConfig {

  String name();

  /** The packages of the module's persistent domain classes. */
  String[] domainPackages() default {};
}

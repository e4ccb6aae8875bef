// Stand-in for the framework's DomainEngine (the maker's framework can't be had): marks a bean that manages domain types, and its C/R/U/D methods for a type; ProtocolRegistry reads objects through the R ones.
package com.welribex.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Component
public @interface DomainEngine {

  Class<?>[] types();

  /** Creates an object; type defaults (Object) to every type of the engine. */
  @Target(ElementType.METHOD)
  @Retention(RetentionPolicy.RUNTIME)
  @interface C {
    Class<?> type() default Object.class;
  }

  /** Reads an object by its id. */
  @Target(ElementType.METHOD)
  @Retention(RetentionPolicy.RUNTIME)
  @interface R {
    Class<?> type() default Object.class;
  }

  @Target(ElementType.METHOD)
  @Retention(RetentionPolicy.RUNTIME)
  @interface U {
    Class<?> type() default Object.class;
  }

  @Target(ElementType.METHOD)
  @Retention(RetentionPolicy.RUNTIME)
  @interface D {
    Class<?> type() default Object.class;
  }
}

// Stand-in for the framework's EventHandler (the maker's framework can't be had): on a listener class, the EventTarget bean it is added to; on a method of an AutoDispatchEventListener, the event types it handles.
package com.welribex.framework.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {

  String target() default "";

  String[] types() default {};
}

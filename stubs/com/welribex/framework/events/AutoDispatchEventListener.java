// Stand-in for the framework's AutoDispatchEventListener (the maker's framework can't be had): passes each event to the subclass's methods whose @EventHandler(types) name the event's type.
package com.welribex.framework.events;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

public abstract class AutoDispatchEventListener implements EventListener {

  @Override
  public void handleEvent(EventObject event) {
    for (Method method : ReflectionUtils.getUniqueDeclaredMethods(ClassUtils.getUserClass(this))) {
      EventHandler handler = method.getAnnotation(EventHandler.class);
      if (handler != null && Arrays.asList(handler.types()).contains(event.getType())) {
        ReflectionUtils.makeAccessible(method);
        ReflectionUtils.invokeMethod(method, this, event);
      }
    }
  }
}

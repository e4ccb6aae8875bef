// Stand-in for the framework's @EventMethod weaving (the maker's framework can't be had): the class of every bean with @EventMethod methods is replaced by a subclass that fires the events, so calls the bean makes on itself fire them too.
package com.welribex.framework.events;

import java.lang.reflect.Method;
import java.util.Locale;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.cglib.core.SpringNamingPolicy;
import org.springframework.cglib.proxy.Callback;
import org.springframework.cglib.proxy.CallbackFilter;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;
import org.springframework.cglib.proxy.NoOp;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

import com.welribex.framework.bean.ProjectBeanNameGenerator;

/** The events go to the bean "<module>.eventTarget"; attribute "arguments" holds the call's arguments. */
public class EventMethodEnhancer implements BeanFactoryPostProcessor {

  @Override
  public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
    String target = ProjectBeanNameGenerator.modulePrefix((BeanDefinitionRegistry) beanFactory) + "eventTarget";
    for (String name : beanFactory.getBeanDefinitionNames()) {
      BeanDefinition definition = beanFactory.getBeanDefinition(name);
      if (definition instanceof AbstractBeanDefinition && definition.getBeanClassName() != null
          && definition.getFactoryMethodName() == null && !definition.isAbstract()) {
        Class<?> type = ClassUtils.resolveClassName(definition.getBeanClassName(), beanFactory.getBeanClassLoader());
        if (hasEventMethods(type)) {
          ((AbstractBeanDefinition) definition).setBeanClass(enhance(type, new Firing(beanFactory, target)));
        }
      }
    }
  }

  private static boolean hasEventMethods(Class<?> type) {
    for (Method method : ReflectionUtils.getAllDeclaredMethods(type)) {
      if (method.isAnnotationPresent(EventMethod.class)) {
        return true;
      }
    }
    return false;
  }

  private static Class<?> enhance(Class<?> type, Firing firing) {
    Enhancer enhancer = new Enhancer();
    enhancer.setSuperclass(type);
    enhancer.setUseFactory(false);
    // One class per context: its static callback knows that context's bean factory.
    enhancer.setUseCache(false);
    enhancer.setNamingPolicy(SpringNamingPolicy.INSTANCE);
    enhancer.setClassLoader(type.getClassLoader());
    enhancer.setCallbackTypes(new Class<?>[] { NoOp.class, MethodInterceptor.class });
    enhancer.setCallbackFilter(new CallbackFilter() {
      @Override
      public int accept(Method method) {
        return method.isAnnotationPresent(EventMethod.class) ? 1 : 0;
      }
    });
    Class<?> enhanced = enhancer.createClass();
    Enhancer.registerStaticCallbacks(enhanced, new Callback[] { NoOp.INSTANCE, firing });
    return enhanced;
  }

  private static class Firing implements MethodInterceptor {

    private final BeanFactory beanFactory;
    private final String target;

    Firing(BeanFactory beanFactory, String target) {
      this.beanFactory = beanFactory;
      this.target = target;
    }

    @Override
    public Object intercept(Object bean, Method method, Object[] args, MethodProxy proxy) throws Throwable {
      String name = method.getAnnotation(EventMethod.class).value();
      if (name.isEmpty()) {
        name = method.getName().toLowerCase(Locale.ENGLISH);
      }
      EventTarget eventTarget = beanFactory.getBean(target, EventTarget.class);
      eventTarget.fireEvent(event("before" + name, args));
      Object result = proxy.invokeSuper(bean, args);
      eventTarget.fireEvent(event("after" + name, args));
      return result;
    }

    private static EventObject event(String type, Object[] args) {
      EventObject event = new EventObject(type);
      event.setAttribute("arguments", args);
      return event;
    }
  }
}

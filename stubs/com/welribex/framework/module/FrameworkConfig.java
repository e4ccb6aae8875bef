// Stand-in for what the maker's framework adds to a module's context (the framework can't be had): Global, the caches, ProtocolRegistry, @EventMethod events, @EventHandler listeners and the Initializer run.
package com.welribex.framework.module;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.core.annotation.AnnotationUtils;

import com.welribex.framework.cache.CacheFactoryFactory;
import com.welribex.framework.cluster.Global;
import com.welribex.framework.events.EventHandler;
import com.welribex.framework.events.EventListener;
import com.welribex.framework.events.EventMethodEnhancer;
import com.welribex.framework.events.EventTarget;
import com.welribex.framework.protocol.ProtocolRegistry;
import com.welribex.framework.setup.Initializer;

@Configuration
public class FrameworkConfig {

  @Bean
  public Global global() {
    return new Global();
  }

  @Bean
  public CacheFactoryFactory cacheFactoryFactory() {
    return new CacheFactoryFactory();
  }

  @Bean
  public ProtocolRegistry protocolRegistry() {
    return new ProtocolRegistry();
  }

  @Bean
  public static EventMethodEnhancer eventMethodEnhancer() {
    return new EventMethodEnhancer();
  }

  /** Adds each EventListener bean whose class has @EventHandler(target = ...) to that EventTarget bean. */
  @Bean
  public static BeanPostProcessor eventHandlerRegistrar(final BeanFactory beanFactory) {
    return new BeanPostProcessor() {
      @Override
      public Object postProcessBeforeInitialization(Object bean, String beanName) {
        return bean;
      }

      @Override
      public Object postProcessAfterInitialization(Object bean, String beanName) {
        EventHandler handler = AnnotationUtils.findAnnotation(AopUtils.getTargetClass(bean), EventHandler.class);
        if (handler != null && !handler.target().isEmpty() && bean instanceof EventListener) {
          beanFactory.getBean(handler.target(), EventTarget.class).addEventListener((EventListener) bean);
        }
        return bean;
      }
    };
  }

  /** Runs every Initializer bean once, when the context is first refreshed. */
  @Bean
  public ApplicationListener<ContextRefreshedEvent> initializerRunner() {
    final AtomicBoolean done = new AtomicBoolean();
    return new ApplicationListener<ContextRefreshedEvent>() {
      @Override
      public void onApplicationEvent(ContextRefreshedEvent event) {
        if (done.compareAndSet(false, true)) {
          List<Initializer> initializers = new ArrayList<Initializer>(
              event.getApplicationContext().getBeansOfType(Initializer.class).values());
          AnnotationAwareOrderComparator.sort(initializers);
          for (Initializer initializer : initializers) {
            initializer.initialize();
          }
        }
      }
    };
  }
}

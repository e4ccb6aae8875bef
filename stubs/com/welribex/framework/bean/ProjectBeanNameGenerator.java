// Stand-in for the framework's ProjectBeanNameGenerator (the maker's framework can't be had): names scanned beans within the module, "<module>.<bean>".
package com.welribex.framework.bean;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.util.ClassUtils;

import com.welribex.framework.module.ModuleConfig;
import com.welribex.framework.rest.RestService;

/**
 * A name given in @Component/@Service(...) is kept; a @RestService bean is named by its name, else
 * module prefix + class name less "Service" ("us.User"); every other bean gets the module prefix
 * before Spring's default name ("us.aclManager").
 */
public class ProjectBeanNameGenerator extends AnnotationBeanNameGenerator {

  @Override
  public String generateBeanName(BeanDefinition definition, BeanDefinitionRegistry registry) {
    if (definition instanceof AnnotatedBeanDefinition) {
      AnnotatedBeanDefinition annotated = (AnnotatedBeanDefinition) definition;
      String name = determineBeanNameFromAnnotation(annotated);
      if (StringUtils.isNotBlank(name)) {
        return name;
      }
      Map<String, Object> rest = annotated.getMetadata().getAnnotationAttributes(RestService.class.getName());
      if (rest != null) {
        String restName = (String) rest.get("name");
        return StringUtils.isNotBlank(restName) ? restName
            : modulePrefix(registry) + StringUtils.removeEnd(ClassUtils.getShortName(definition.getBeanClassName()), "Service");
      }
    }
    return modulePrefix(registry) + buildDefaultBeanName(definition, registry);
  }

  /** "<name>." of the @ModuleConfig class registered in the context, or "" if there is none. */
  public static String modulePrefix(BeanDefinitionRegistry registry) {
    for (String name : registry.getBeanDefinitionNames()) {
      BeanDefinition definition = registry.getBeanDefinition(name);
      if (definition instanceof AnnotatedBeanDefinition) {
        Map<String, Object> module = ((AnnotatedBeanDefinition) definition).getMetadata()
            .getAnnotationAttributes(ModuleConfig.class.getName());
        if (module != null) {
          return module.get("name") + ".";
        }
      }
    }
    return "";
  }
}

// Stand-in for what the maker's framework and the web application supply to the module's context:
// placeholders, task executor, scheduling, the store and the JSON-RPC bridge.
package com.welribex.host;

import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.jabsorb.JSONRPCBridge;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.core.task.TaskExecutor;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.welribex.framework.module.ModuleConfig;
import com.welribex.framework.service.jsonrpc.JSONRpcService;
import com.welribex.jsonrpc.client.EnumSerializer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

@Configuration
@EnableScheduling
public class HostConfig {

  @Bean
  public static PropertySourcesPlaceholderConfigurer placeholders() {
    return new PropertySourcesPlaceholderConfigurer();
  }

  /** Converts settings such as us.badPasswordList into lists. */
  @Bean
  public static ConversionService conversionService() {
    return new DefaultConversionService();
  }

  @Bean
  public TaskExecutor taskExecutor() {
    ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
    executor.setCorePoolSize(2);
    return executor;
  }

  /** Every @JSONRpcService bean, under its name, for JsonRpcServlet; enums travel as names, Hibernate collections as java.util ones. */
  @Bean
  public JSONRPCBridge jsonRpcBridge() {
    JSONRPCBridge.getSerializer().registerSerializer(new EnumSerializer());
    JSONRPCBridge.getSerializer().registerSerializer(new PersistentCollectionSerializer());
    return new JSONRPCBridge();
  }

  @Bean
  public ApplicationListener<ContextRefreshedEvent> jsonRpcRegistrar() {
    return new ApplicationListener<ContextRefreshedEvent>() {
      @Override
      public void onApplicationEvent(ContextRefreshedEvent event) {
        Map<String, Object> services = event.getApplicationContext().getBeansWithAnnotation(JSONRpcService.class);
        for (Object service : services.values()) {
          Class<?> type = AopUtils.getTargetClass(service);
          jsonRpcBridge().registerObject(AnnotationUtils.findAnnotation(type, JSONRpcService.class).name(), service, type);
        }
      }
    };
  }

  /** The MongoDB store: an in-process mongo-java-server on a loopback port. */
  @Configuration
  @Profile("mongo")
  public static class MongoStore {
    @Bean(destroyMethod = "shutdownNow")
    public MongoServer mongoServer() {
      MongoServer server = new MongoServer(new MemoryBackend());
      server.bind("127.0.0.1", 0);
      return server;
    }

    @Bean
    public MongoClient mongoClient() {
      return new MongoClient(new ServerAddress(mongoServer().getLocalAddress()));
    }

    @Bean
    @SuppressWarnings("deprecation")
    public DB mongoDB() {
      return mongoClient().getDB("us");
    }
  }

  /** The Hibernate store: H2 in memory, schema made from the entity mappings in the module config's domain packages. */
  @Configuration
  @Profile("hibernate")
  @EnableTransactionManagement(proxyTargetClass = true)
  public static class HibernateStore {
    @Autowired
    private ListableBeanFactory beans;

    @Bean
    public DataSource dataSource() {
      return new DriverManagerDataSource("jdbc:h2:mem:us" + System.nanoTime() + ";DB_CLOSE_DELAY=-1", "sa", "");
    }

    @Bean
    public LocalSessionFactoryBean sessionFactory() {
      LocalSessionFactoryBean factory = new LocalSessionFactoryBean();
      factory.setDataSource(dataSource());
      for (String config : beans.getBeanNamesForAnnotation(ModuleConfig.class)) {
        factory.setPackagesToScan(beans.findAnnotationOnBean(config, ModuleConfig.class).domainPackages());
      }
      Properties props = new Properties();
      props.put("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
      props.put("hibernate.hbm2ddl.auto", "create");
      factory.setHibernateProperties(props);
      return factory;
    }

    @Bean
    public HibernateTransactionManager transactionManager() {
      return new HibernateTransactionManager(sessionFactory().getObject());
    }
  }
}

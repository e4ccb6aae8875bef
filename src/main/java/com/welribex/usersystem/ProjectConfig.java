/*
 * Declares the "us" module's Spring beans with MongoDB-backed DAOs: the same event target, BCrypt
 * encoder, thread-user factory, session monitor and JNDI mail sender as HibernateProjectConfig,
 * under the same bean names. Unlike that variant, it gives User a plain generic DAO, defines no
 * DAOs for User's nested link and account types, and passes no domainPackages to ModuleConfig.
 */
package com.welribex.usersystem;

import com.welribex.framework.bean.ProjectBeanNameGenerator;
import com.welribex.framework.dao.DomainObjectDao;
import com.welribex.framework.dao.mongo.BaseMongoDBDaoSupport;
import com.welribex.framework.dao.mongo.CachedMongoDBDaoSupport;
import com.welribex.framework.events.EventTarget;
import com.welribex.framework.module.ModuleConfig;
import com.welribex.framework.security.ThreadUserFactory;
import com.welribex.usersystem.domain.Acl;
import com.welribex.usersystem.domain.Device;
import com.welribex.usersystem.domain.Domain;
import com.welribex.usersystem.domain.Group;
import com.welribex.usersystem.domain.Log;
import com.welribex.usersystem.domain.Person;
import com.welribex.usersystem.domain.Role;
import com.welribex.usersystem.domain.Token;
import com.welribex.usersystem.domain.User;
import com.welribex.usersystem.security.SecurityThreadUserFactory;
import com.welribex.usersystem.security.UserSessionMonitor;

import javax.mail.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

@ModuleConfig(name = ProjectConfig.NAME)
@Configuration(ProjectConfig.PREFIX + "projectConfig")
@ComponentScan(basePackages = "com.welribex.usersystem",
    nameGenerator = ProjectBeanNameGenerator.class,
    excludeFilters = @ComponentScan.Filter(Configuration.class))
@PropertySource(value = "classpath:/com/welribex/usersystem/proj.properties", name = ProjectConfig.PREFIX + "env")
public class ProjectConfig {

  private final Logger logger = LoggerFactory.getLogger(ProjectConfig.class);

  public final static String NAME = "us";
  /**
   * The trailing dot matters: each bean name is PREFIX followed directly by a suffix, so "us."
   * plus "roleDao" gives "us.roleDao", the same name HibernateProjectConfig builds from NAME +
   * ".roleDao".
   */
  public final static String PREFIX = NAME + ".";

  @Bean(name = PREFIX + "eventTarget")
  public EventTarget generateEventTarget() {
    return new EventTarget();
  }

  @Bean(name = PREFIX + "passwordEncoder")
  public PasswordEncoder generatePasswordEncoder() {
    return new BCryptPasswordEncoder();
  }

  @Bean(name = PREFIX + "roleDao")
  public DomainObjectDao<Role> generateRoleDao() {
    // Role, group and domain DAOs use the cached Mongo variant; every other type here uses
    // BaseMongoDBDaoSupport.
    return new CachedMongoDBDaoSupport<Role>(Role.class);
  }

  @Bean(name = PREFIX + "groupDao")
  public DomainObjectDao<Group> generateGroupDao() {
    return new CachedMongoDBDaoSupport<Group>(Group.class);
  }

  @Bean(name = PREFIX + "domainDao")
  public CachedMongoDBDaoSupport<Domain> generateDomainDao() {
    return new CachedMongoDBDaoSupport<Domain>(Domain.class);
  }

  @Bean(name = PREFIX + "logDao")
  public BaseMongoDBDaoSupport<Log> generateLogDao() {
    return new BaseMongoDBDaoSupport<Log>(Log.class);
  }

  @Bean(name = PREFIX + "aclDao")
  public BaseMongoDBDaoSupport<Acl> generateAclDao() {
    return new BaseMongoDBDaoSupport<Acl>(Acl.class);
  }

  @Bean(name = PREFIX + "personDao")
  public DomainObjectDao<Person> generatePersonDao() {
    return new BaseMongoDBDaoSupport<Person>(Person.class);
  }

  @Bean(name = PREFIX + "userDao")
  public DomainObjectDao<User> generateUserDao() {
    // User uses the generic base DAO here, with no dedicated DAO class.
    return new BaseMongoDBDaoSupport<User>(User.class);
  }

  @Bean(name = PREFIX + "tokenDao")
  public DomainObjectDao<Token> generateTokenDao() {
    return new BaseMongoDBDaoSupport<Token>(Token.class);
  }

  @Bean(name = PREFIX + "deviceDao")
  public DomainObjectDao<Device> generateDeviceDao() {
    return new BaseMongoDBDaoSupport<Device>(Device.class);
  }

  @Bean(name = PREFIX + "threadUserFactory")
  public ThreadUserFactory generateThreadUserFactory() {
    return new SecurityThreadUserFactory();
  }

  @Bean(name = PREFIX + "userSessionMonitor")
  public UserSessionMonitor generateUserSessionMonitor() {
    return new UserSessionMonitor();
  }

  @Bean(name = PREFIX + "MailSender")
  public JavaMailSender generateMailSender(@Value("${mail.session.jndi}") String sessionJndiName) {
    try {
      Context context = new InitialContext();
      Object session = context.lookup(sessionJndiName);
      JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
      // A Session found under the name is used as is; null or any other object only logs a
      // warning, and the sender is returned without that session.
      if (session instanceof Session) {
        mailSender.setSession((Session) session);
      } else {
        logger.warn(String.format("##### jndi[%s]  is not a javax.mail.Session instance,use the default JavaMailSenderImpl", sessionJndiName));
      }
      return mailSender;
    } catch (Exception e) {
      // Reached on any exception from creating the context or from the lookup; the returned sender
      // carries default settings only.
      logger.warn(String.format("##### no mail session jndi[%s] found,use the default JavaMailSenderImpl", sessionJndiName));
      return new JavaMailSenderImpl();
    }
  }

}

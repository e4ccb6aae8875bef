/*
 * Declares the Spring beans of the "us" module backed by Hibernate: an event target, a BCrypt
 * password encoder, one DAO per domain type, a thread-user factory, a session monitor and a mail
 * sender. Every bean name is NAME followed by a dot and a suffix, so other code looks them up by
 * names such as "us.userDao". ProjectConfig registers the same names, including "us.projectConfig"
 * for the configuration itself, with MongoDB-backed DAOs instead.
 */
package com.welribex.usersystem;

import com.welribex.framework.bean.ProjectBeanNameGenerator;
import com.welribex.framework.dao.DomainObjectDao;
import com.welribex.framework.dao.hibernate.BaseHibernateDaoSupport;
import com.welribex.framework.dao.hibernate.CachedHibernateDaoSupport;
import com.welribex.framework.events.EventTarget;
import com.welribex.framework.module.ModuleConfig;
import com.welribex.framework.security.ThreadUserFactory;
import com.welribex.usersystem.dao.impl.HibernateUserDao;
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

@ModuleConfig(domainPackages = "com.welribex.usersystem.domain", name = HibernateProjectConfig.NAME)
@ComponentScan(basePackages = "com.welribex.usersystem",
    nameGenerator = ProjectBeanNameGenerator.class,
    excludeFilters = @ComponentScan.Filter(Configuration.class))
@PropertySource(value = "classpath:/com/welribex/usersystem/proj.properties", name = HibernateProjectConfig.NAME + ".env")
@Configuration(HibernateProjectConfig.NAME + ".projectConfig")
public class HibernateProjectConfig {

  private final Logger logger = LoggerFactory.getLogger(HibernateProjectConfig.class);

  /**
   * Used both as the module name given to ModuleConfig and as the start of every bean name below.
   */
  public final static String NAME = "us";

  @Bean(name = NAME + ".eventTarget")
  public EventTarget generateEventTarget() {
    return new EventTarget();
  }

  @Bean(name = NAME + ".passwordEncoder")
  public PasswordEncoder generatePasswordEncoder() {
    // BCrypt salts each hash itself, so encoding the same password twice gives different strings;
    // stored hashes must be checked with matches, not compared with equals.
    return new BCryptPasswordEncoder();
  }

  @Bean(name = NAME + ".roleDao")
  public DomainObjectDao<Role> generateRoleDao() {
    // Role, group and domain DAOs use the cached variant; the other types use
    // BaseHibernateDaoSupport or HibernateUserDao.
    return new CachedHibernateDaoSupport<Role>(Role.class);
  }

  @Bean(name = NAME + ".groupDao")
  @SuppressWarnings("rawtypes")
  public DomainObjectDao<Group> generateGroupDao() {
    // Created as a raw type and assigned unchecked to DomainObjectDao<Group>; the annotation
    // suppresses the raw-type warning this produces.
    return new CachedHibernateDaoSupport(Group.class);
  }

  @Bean(name = NAME + ".domainDao")
  public CachedHibernateDaoSupport<Domain> generateDomainDao() {
    return new CachedHibernateDaoSupport<Domain>(Domain.class);
  }

  @Bean(name = NAME + ".aclDao")
  public DomainObjectDao<Acl> generateAclDao() {
    return new BaseHibernateDaoSupport<Acl>(Acl.class);
  }

  @Bean(name = NAME + ".logDao")
  public DomainObjectDao<Log> generateLogDao() {
    return new BaseHibernateDaoSupport<Log>(Log.class);
  }

  @Bean(name = NAME + ".deviceDao")
  public DomainObjectDao<Device> generateDeviceDao() {
    return new BaseHibernateDaoSupport<Device>(Device.class);
  }

  @Bean(name = NAME + ".userDao")
  public DomainObjectDao<User> generateUserDao() {
    // User is the only type here given its own DAO class instead of the generic base.
    return new HibernateUserDao(User.class);
  }

  @Bean(name = NAME + ".userRoleDao")
  public DomainObjectDao<User.RoleLink> generateUserRoleDao() {
    // The nested link and account types of User each get their own plain DAO; ProjectConfig
    // defines no beans for them.
    return new BaseHibernateDaoSupport<User.RoleLink>(User.RoleLink.class);
  }

  @Bean(name = NAME + ".userGroupDao")
  public DomainObjectDao<User.GroupLink> generateUserGroupDao() {
    return new BaseHibernateDaoSupport<User.GroupLink>(User.GroupLink.class);
  }

  @Bean(name = NAME + ".accountDao")
  public DomainObjectDao<User.Account> generateUserAccountDao() {
    return new BaseHibernateDaoSupport<User.Account>(User.Account.class);
  }

  @Bean(name = NAME + ".personDao")
  public DomainObjectDao<Person> generatePersonDao() {
    return new BaseHibernateDaoSupport<Person>(Person.class);
  }

  @Bean(name = NAME + ".tokenDao")
  public DomainObjectDao<Token> generateTokenDao() {
    return new BaseHibernateDaoSupport<Token>(Token.class);
  }

  @Bean(name = NAME + ".threadUserFactory")
  public ThreadUserFactory generateThreadUserFactory() {
    return new SecurityThreadUserFactory();
  }

  @Bean(name = NAME + ".userSessionMonitor")
  public UserSessionMonitor generateUserSessionMonitor() {
    return new UserSessionMonitor();
  }

  @Bean(name = NAME + ".MailSender")
  public JavaMailSender generateMailSender(@Value("${mail.session.jndi}") String sessionJndiName) {
    try {
      Context context = new InitialContext();
      Object session = context.lookup(sessionJndiName);
      JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
      // A lookup result that is null or of any other type fails this test, logs a warning and
      // returns the sender without a session assigned.
      if (session instanceof Session) {
        mailSender.setSession((Session) session);
      } else {
        logger.warn(String.format("##### jndi[%s]  is not a javax.mail.Session instance,use the default JavaMailSenderImpl", sessionJndiName));
      }
      return mailSender;
    } catch (Exception e) {
      logger.warn(String.format("##### no mail session jndi[%s] found,use the default JavaMailSenderImpl", sessionJndiName));
      return new JavaMailSenderImpl();
    }
  }

}

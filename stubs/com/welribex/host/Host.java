// Stand-in for the maker's framework host and the web application around the module (neither can be
// had): builds the module's Spring context on one store and serves it over HTTP with Jetty.
package com.welribex.host;

import java.util.Properties;

import javax.mail.Session;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.orm.hibernate5.support.OpenSessionInViewFilter;
import org.springframework.security.web.session.HttpSessionEventPublisher;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;

import com.google.code.kaptcha.servlet.KaptchaServlet;
import com.welribex.framework.module.FrameworkConfig;
import com.welribex.usersystem.HibernateProjectConfig;
import com.welribex.usersystem.ProjectConfig;

/**
 * Settings (system properties): us.store=mongo|hibernate, us.port (0 = any free port),
 * us.smtp.host and us.smtp.port (the SMTP server the mail session sends through).
 */
public class Host {

  static final String PROPERTIES = "com/welribex/usersystem/proj.properties";

  public static void main(String[] args) throws Exception {
    Server server = start(System.getProperty("us.store", "mongo"), Integer.getInteger("us.port", 8080));
    server.join();
  }

  public static Server start(String store, int port) throws Exception {
    bindMailSession(System.getProperty("us.smtp.host", "localhost"), System.getProperty("us.smtp.port", "2525"));
    AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
    boolean hibernate = "hibernate".equals(store);
    context.getEnvironment().setActiveProfiles(hibernate ? "hibernate" : "mongo");
    context.register(FrameworkConfig.class, hibernate ? HibernateProjectConfig.class : ProjectConfig.class,
        HostConfig.class, SecurityConfig.class);

    ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
    handler.setContextPath("/");
    handler.addEventListener(new ContextLoaderListener(context));
    handler.addEventListener(new HttpSessionEventPublisher());
    if (hibernate) { // one Hibernate session per request, as the web application keeps it
      handler.addFilter(new FilterHolder(new OpenSessionInViewFilter()), "/*", null);
    }
    handler.addFilter(new FilterHolder(new DelegatingFilterProxy("springSecurityFilterChain")), "/*", null);
    handler.addServlet(new ServletHolder(new RestServlet()), "/service/rest/*");
    handler.addServlet(new ServletHolder(new JsonRpcServlet()), "/service/jsonrpc");
    handler.addServlet(new ServletHolder(new KaptchaServlet()), "/captcha.jpg");
    handler.addServlet(new ServletHolder(new OpenIDServlet()), "/server");
    handler.addServlet(new ServletHolder(new OpenIDServlet()), "/openid/*");

    Server server = new Server(port);
    server.setHandler(handler);
    server.start();
    return server;
  }

  /** The mail session the module looks up under the JNDI name in mail.session.jndi. */
  static void bindMailSession(String host, String port) throws Exception {
    Properties props = new Properties();
    props.put("mail.smtp.host", host);
    props.put("mail.smtp.port", port);
    String name = PropertiesLoaderUtils.loadProperties(new ClassPathResource(PROPERTIES)).getProperty("mail.session.jndi");
    SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind(name, Session.getInstance(props));
  }
}

// Stand-in for the web application's Spring Security chain, built from the module's own parts: form
// login with verification code, logout, remember-me, the online list, the cached security context,
// OpenID sign-in with auto-registration and the OpenID provider.
package com.welribex.host;

import java.util.Arrays;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.openid4java.server.InMemoryServerAssociationStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.DefaultAuthenticationEventPublisher;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.RememberMeAuthenticationProvider;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.security.web.authentication.rememberme.TokenBasedRememberMeServices;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

import com.welribex.usersystem.manager.UserSystemManager;
import com.welribex.usersystem.security.BasedAccountUserProvider;
import com.welribex.usersystem.security.CachedSecurityContextRepository;
import com.welribex.usersystem.security.DefaultUserProviderImpl;
import com.welribex.usersystem.security.OnlineUserFilter;
import com.welribex.usersystem.security.ProxyWebAuthenticationDetailsSource;
import com.welribex.usersystem.security.UserDetailAdapter;
import com.welribex.usersystem.security.UserLogoutEvent;
import com.welribex.usersystem.security.VerificationCodeAuthenticationProcessingFilter;
import com.welribex.usersystem.security.openid.AccountRegisterableOpenIDConsumer;
import com.welribex.usersystem.security.openid.AutoRegisterOpenIDConsumer;
import com.welribex.usersystem.security.openid.OpenID4JavaServer;
import com.welribex.usersystem.security.openid.OpenIDAuthenticationFailureAutoRegisterHandler;
import com.welribex.usersystem.security.openid.OpenIDUserDetailsService;
import com.welribex.usersystem.security.openid.OpenidAttributes;
import com.welribex.usersystem.security.openid.UserRegisterableOpenIDConsumer;
import com.welribex.usersystem.security.rememberme.RememberMeAuthenticationFilter;

/** Setting us.openid.consumer=account signs OpenID users in through AccountRegisterableOpenIDConsumer. */
@Configuration
@EnableWebSecurity
public class SecurityConfig extends WebSecurityConfigurerAdapter {
  static final String REMEMBER_ME_KEY = "us.rememberMe";

  @Resource(name = "us.passwordEncoder")
  private PasswordEncoder passwordEncoder;

  @Autowired
  private ApplicationEventPublisher publisher;

  @Autowired
  private UserSystemManager userSystemManager;

  @Bean
  public BasedAccountUserProvider accountUserProvider() {
    return new BasedAccountUserProvider();
  }

  @Bean
  public DefaultUserProviderImpl userNameUserProvider() {
    return new DefaultUserProviderImpl();
  }

  @Bean
  public OpenIDUserDetailsService openIDUserDetailsService() {
    return new OpenIDUserDetailsService();
  }

  @Bean
  public OnlineUserFilter onlineUserFilter() {
    return new OnlineUserFilter();
  }

  @Bean
  public CachedSecurityContextRepository securityContextRepository() {
    return new CachedSecurityContextRepository();
  }

  @Bean
  public OpenID4JavaServer openIDServer() throws InterruptedException {
    OpenID4JavaServer server = new OpenID4JavaServer();
    // openid4java names association handles by the store's creation time and a counter, and the manager makes its
    // shared and private stores in the same millisecond: a later private store keeps their handles apart
    Thread.sleep(1);
    server.manager.setPrivateAssociations(new InMemoryServerAssociationStore());
    return server;
  }

  /**
   * The cookie names the account signed in with (its login id; the user name for a user without accounts) and is
   * signed with that account's password; it is read back by login id, else by user name, as form login does.
   */
  @Bean
  public TokenBasedRememberMeServices rememberMeServices() {
    return new TokenBasedRememberMeServices(REMEMBER_ME_KEY, new UserDetailsService() {
      @Override
      public UserDetails loadUserByUsername(String name) {
        try {
          return accountUserProvider().loadUserByUsername(name);
        } catch (UsernameNotFoundException e) {
          return userNameUserProvider().loadUserByUsername(name);
        }
      }
    }) {
      // Unlike TokenBasedRememberMeServices' own onLoginSuccess, which puts the principal's user
      // name in the cookie and writes no cookie when that name or the password is empty (after
      // first reloading a missing password through the user details service), this override puts
      // the login id in the cookie when there is one. It signs with the adapter's user name and
      // password as they stand and checks neither for emptiness. It also casts every principal to
      // UserDetailAdapter, so a principal of any other type fails with a ClassCastException.
      @Override
      public void onLoginSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        UserDetailAdapter user = (UserDetailAdapter) authentication.getPrincipal();
        int lifetime = calculateLoginLifetime(request, authentication);
        long expiryTime = System.currentTimeMillis() + 1000L * (lifetime < 0 ? TWO_WEEKS_S : lifetime);
        String name = user.getLoginId() != null ? user.getLoginId() : user.getUsername();
        setCookie(new String[] { name, Long.toString(expiryTime),
            makeTokenSignature(expiryTime, user.getUsername(), user.getPassword()) }, lifetime, request, response);
      }
    };
  }

  @Bean
  public AutoRegisterOpenIDConsumer openIDConsumer() throws Exception {
    if ("account".equals(System.getProperty("us.openid.consumer"))) {
      AccountRegisterableOpenIDConsumer consumer = new AccountRegisterableOpenIDConsumer(OpenidAttributes.getAttributes());
      consumer.setUserSystemManager(userSystemManager);
      return consumer;
    }
    return new UserRegisterableOpenIDConsumer(OpenidAttributes.getAttributes());
  }

  @Bean
  public OpenIDAuthenticationFailureAutoRegisterHandler openIDFailureHandler() {
    return new OpenIDAuthenticationFailureAutoRegisterHandler();
  }

  @Bean
  @Override
  public AuthenticationManager authenticationManager() {
    ProviderManager manager = new ProviderManager(Arrays.asList(provider(accountUserProvider()),
        provider(userNameUserProvider()), new RememberMeAuthenticationProvider(REMEMBER_ME_KEY)));
    manager.setAuthenticationEventPublisher(new DefaultAuthenticationEventPublisher(publisher));
    return manager;
  }

  private DaoAuthenticationProvider provider(UserDetailsService users) {
    DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
    provider.setUserDetailsService(users);
    provider.setPasswordEncoder(passwordEncoder);
    return provider;
  }

  @Bean
  public VerificationCodeAuthenticationProcessingFilter loginFilter() {
    VerificationCodeAuthenticationProcessingFilter filter = new VerificationCodeAuthenticationProcessingFilter();
    filter.setRequiresAuthenticationRequestMatcher(new AntPathRequestMatcher("/j_spring_security_check", "POST"));
    filter.setUsernameParameter("j_username");
    filter.setPasswordParameter("j_password");
    filter.setAuthenticationManager(authenticationManager());
    filter.setAuthenticationDetailsSource(new ProxyWebAuthenticationDetailsSource());
    filter.setRememberMeServices(rememberMeServices());
    filter.setAuthenticationFailureHandler(new SimpleUrlAuthenticationFailureHandler());
    return filter;
  }

  @Bean
  public RememberMeAuthenticationFilter rememberMeFilter() {
    return new RememberMeAuthenticationFilter(authenticationManager(), rememberMeServices());
  }

  @Override
  protected void configure(HttpSecurity http) throws Exception {
    http.csrf().disable()
        .authorizeRequests().anyRequest().permitAll().and()
        .securityContext().securityContextRepository(securityContextRepository()).and()
        .addFilter(loginFilter())
        .addFilter(rememberMeFilter())
        .addFilterBefore(onlineUserFilter(), AnonymousAuthenticationFilter.class)
        .logout().logoutRequestMatcher(new AntPathRequestMatcher("/j_spring_security_logout"))
            .addLogoutHandler(rememberMeServices())
            .addLogoutHandler(new LogoutHandler() {
              @Override
              public void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
                if (authentication != null) {
                  publisher.publishEvent(new UserLogoutEvent(authentication));
                }
              }
            }).and()
        .openidLogin().loginProcessingUrl("/j_spring_openid_security_check")
            .consumer(openIDConsumer())
            .authenticationUserDetailsService(openIDUserDetailsService())
            .failureHandler(openIDFailureHandler());
  }
}

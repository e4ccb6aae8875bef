// Stand-in for the framework's security User (the maker's framework can't be had): the identity a thread or session acts as.
package com.welribex.framework.security;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.springframework.security.core.token.Token;

public interface User extends Serializable {
  String getUserId();

  String getUserName();

  String getNickName();

  String getPersonId();

  String getDomainId();

  String getLoginId();

  String getEmail();

  String getMobile();

  String getWeixin();

  String getAvatar();

  Collection<Group> getGroups();

  Collection<Role> getRoles();

  Collection<Token> getTokens();

  Map<String, Object> getAttributes();

  <T> T getAttribute(String name, Class<T> requiredType);
}

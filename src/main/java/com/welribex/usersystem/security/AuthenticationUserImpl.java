package com.welribex.usersystem.security;

import com.welribex.framework.security.AuthenticatedUser;
import com.welribex.framework.security.Group;
import com.welribex.framework.security.Role;

import java.util.Collection;
import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.token.Token;

/**
 * The session user UserSessionFactory hands out: a signed-in user with its authentication, or the
 * anonymous user with none.
 */
public class AuthenticationUserImpl implements AuthenticatedUser {
	private static final long serialVersionUID = 2950184390537291716L;
	private UserAdapter user;
	private Authentication authentication;

	/**
	 * @param authentication null for the anonymous user
	 */
	public AuthenticationUserImpl(UserAdapter user, Authentication authentication) {
		this.user = user;
		this.authentication = authentication;
	}

	@Override
	public boolean isAnonymousUser() {
		return authentication == null;
	}

	@Override
	public boolean isAuthenticated() {
		return authentication != null && authentication.isAuthenticated();
	}

	@Override
	public Authentication getAuthentication() {
		return authentication;
	}

	@Override
	public Object getPrincipal() {
		return authentication == null ? null : authentication.getPrincipal();
	}

	@Override
	public String getUserId() {
		return user.getUserId();
	}

	@Override
	public String getUserName() {
		return user.getUserName();
	}

	@Override
	public String getNickName() {
		return user.getNickName();
	}

	@Override
	public String getPersonId() {
		return user.getPersonId();
	}

	@Override
	public String getDomainId() {
		return user.getDomainId();
	}

	@Override
	public String getLoginId() {
		return user.getLoginId();
	}

	@Override
	public String getEmail() {
		return user.getEmail();
	}

	@Override
	public String getMobile() {
		return user.getMobile();
	}

	@Override
	public String getWeixin() {
		return user.getWeixin();
	}

	@Override
	public String getAvatar() {
		return user.getAvatar();
	}

	@Override
	public Collection<Group> getGroups() {
		return user.getGroups();
	}

	@Override
	public Collection<Role> getRoles() {
		return user.getRoles();
	}

	@Override
	public Collection<Token> getTokens() {
		return user.getTokens();
	}

	@Override
	public Map<String, Object> getAttributes() {
		return user.getAttributes();
	}

	@Override
	public <T> T getAttribute(String name, Class<T> requiredType) {
		return user.getAttribute(name, requiredType);
	}
}

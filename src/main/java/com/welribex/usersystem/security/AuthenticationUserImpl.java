package com.welribex.usersystem.security;

import com.welribex.framework.security.AuthenticatedUser;

import org.springframework.security.core.Authentication;

/**
 * The session user UserSessionFactory hands out: a signed-in user with its authentication, or the
 * anonymous user with none.
 */
public class AuthenticationUserImpl extends UserAdapter implements AuthenticatedUser {
	private static final long serialVersionUID = 2950184390537291716L;
	private Authentication authentication;

	/**
	 * @param authentication null for the anonymous user
	 */
	public AuthenticationUserImpl(UserAdapter user, Authentication authentication) {
		super(user.getUser(), user.getLoginId());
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
}

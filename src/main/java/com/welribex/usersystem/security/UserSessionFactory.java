package com.welribex.usersystem.security;

import com.welribex.framework.security.AuthenticatedUser;
import com.welribex.usersystem.domain.User;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The user of the current session, read from the Spring Security context of the thread.
 */
public abstract class UserSessionFactory {

	/**
	 * Whether the thread runs in a user session, that is its security context holds an
	 * authentication (an anonymous one counts).
	 */
	public static boolean isUserSession() {
		return SecurityContextHolder.getContext().getAuthentication() != null;
	}

	/**
	 * The signed-in user, or the anonymous user (User.ANONYMOUS) when no user is signed in.
	 */
	public static AuthenticatedUser currentUser() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication != null && authentication.getPrincipal() instanceof UserDetailAdapter) {
			return new AuthenticationUserImpl(((UserDetailAdapter) authentication.getPrincipal()).getUserAdapter(), authentication);
		}
		return new AuthenticationUserImpl(new UserAdapter(User.ANONYMOUS), null);
	}
}

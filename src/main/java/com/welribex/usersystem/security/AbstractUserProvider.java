package com.welribex.usersystem.security;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * A UserDetailsService whose subclasses say how a user is found from the name typed in.
 */
public abstract class AbstractUserProvider implements UserDetailsService {

	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
		UserAdapter userAdapter = loadUserAdapter(username);
		if (userAdapter == null) {
			throw new UsernameNotFoundException(String.format("user[%s] not found", username));
		}
		return new UserDetailAdapter(userAdapter);
	}

	/**
	 * @return the user, or null when there is none
	 */
	protected abstract UserAdapter loadUserAdapter(String userName);
}

package com.welribex.usersystem.security;

import com.welribex.framework.security.Role;
import com.welribex.usersystem.domain.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Spring Security's view of a UserAdapter. The authorities are the names of the user's roles;
 * the user name is the domain user's userName.
 */
public class UserDetailAdapter implements UserDetails {
	private static final long serialVersionUID = 4616233506735911722L;
	private UserAdapter userAdapter;

	public UserDetailAdapter(UserAdapter userAdapter) {
		this.userAdapter = userAdapter;
	}

	public UserAdapter getUserAdapter() {
		return userAdapter;
	}

	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		List<GrantedAuthority> authorities = new ArrayList<>();
		for (Role role : userAdapter.getRoles()) {
			authorities.add(new SimpleGrantedAuthority(role.getName()));
		}
		return authorities;
	}

	/**
	 * The password of the account signed in with, else (none or no password there) the user's.
	 */
	@Override
	public String getPassword() {
		User.Account account = userAdapter.getAccount();
		if (account != null && account.getPassword() != null) {
			return account.getPassword();
		}
		return userAdapter.getUser().getPassword();
	}

	@Override
	public String getUsername() {
		return userAdapter.getUserName();
	}

	@Override
	public boolean isAccountNonExpired() {
		return true;
	}

	/**
	 * Refused when the user or the account signed in with is locked.
	 */
	@Override
	public boolean isAccountNonLocked() {
		User.Account account = userAdapter.getAccount();
		return !userAdapter.getUser().isLocked() && (account == null || !account.isLocked());
	}

	@Override
	public boolean isCredentialsNonExpired() {
		return true;
	}

	/**
	 * Refused when the user is disabled or the account signed in with is not enabled.
	 */
	@Override
	public boolean isEnabled() {
		User.Account account = userAdapter.getAccount();
		return !userAdapter.getUser().isDisabled() && (account == null || account.isEnabled());
	}

	public String getUserId() {
		return userAdapter.getUserId();
	}

	public String getPersonId() {
		return userAdapter.getPersonId();
	}

	public String getUserName() {
		return userAdapter.getUserName();
	}

	public String getNickName() {
		return userAdapter.getNickName();
	}

	public String getEmail() {
		return userAdapter.getEmail();
	}

	public String getLoginId() {
		return userAdapter.getLoginId();
	}
}

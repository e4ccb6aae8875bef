package com.welribex.usersystem.security;

import com.welribex.framework.security.Group;
import com.welribex.framework.security.Role;
import com.welribex.usersystem.domain.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.springframework.security.core.token.Token;

/**
 * A domain User seen as the framework's security User. Groups and roles are handed out as
 * GroupAdapter and RoleAdapter copies of the user's links.
 */
public class UserAdapter implements com.welribex.framework.security.User {
	private static final long serialVersionUID = -3021717469232436504L;
	private User user;
	/**
	 * The login id the user signed in with, null when the user was found otherwise.
	 */
	private String loginId;

	public UserAdapter(User user) {
		this(user, null);
	}

	public UserAdapter(User user, String loginId) {
		this.user = user;
		this.loginId = loginId;
	}

	public User getUser() {
		return user;
	}

	/**
	 * The account signed in with; with no login id given, the user's first account.
	 */
	public User.Account getAccount() {
		if (loginId != null) {
			return user.getAccountByLoginId(loginId);
		}
		return user.getAccounts() == null || user.getAccounts().isEmpty() ? null : user.getAccounts().iterator().next();
	}

	@Override
	public String getLoginId() {
		if (loginId != null) {
			return loginId;
		}
		User.Account account = getAccount();
		return account == null ? null : account.getLoginId();
	}

	@Override
	public String getUserId() {
		return user.getId();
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

	/**
	 * The domain user keeps no avatar or framework tokens.
	 */
	@Override
	public String getAvatar() {
		return null;
	}

	@Override
	public Collection<Token> getTokens() {
		return null;
	}

	@Override
	public Collection<Group> getGroups() {
		Collection<Group> groups = new ArrayList<>();
		if (user.getGroups() != null) {
			for (User.GroupLink link : user.getGroups()) {
				groups.add(new GroupAdapter(link));
			}
		}
		return groups;
	}

	@Override
	public Collection<Role> getRoles() {
		Collection<Role> roles = new ArrayList<>();
		if (user.getRoles() != null) {
			for (User.RoleLink link : user.getRoles()) {
				roles.add(new RoleAdapter(link));
			}
		}
		return roles;
	}

	@Override
	public Map<String, Object> getAttributes() {
		return user.getAttributes();
	}

	@Override
	public <T> T getAttribute(String name, Class<T> requiredType) {
		Map<String, Object> attributes = getAttributes();
		return attributes == null ? null : requiredType.cast(attributes.get(name));
	}
}

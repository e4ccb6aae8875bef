package com.welribex.usersystem.security;

import com.welribex.usersystem.domain.User;
import com.welribex.usersystem.manager.UserSystemManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds users for the user providers and wraps them, with their groups and roles, as UserAdapter.
 */
@Component
public class UserGroupRoleProvider {
	@Autowired
	private UserSystemManager userSystemManager;

	public UserAdapter getUserAdapterByLoginId(String loginId) {
		User user = userSystemManager.getUserByLoginId(loginId);
		return user == null ? null : new UserAdapter(user, loginId);
	}

	public UserAdapter getUserAdapterByUserName(String userName) {
		User user = userSystemManager.getUserByUserName(userName);
		return user == null ? null : new UserAdapter(user);
	}
}

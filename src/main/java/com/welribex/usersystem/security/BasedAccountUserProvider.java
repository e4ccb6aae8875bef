/*
 * Supplies AbstractUserProvider with users looked up by login id through a UserGroupRoleProvider,
 * which is injected through the setter rather than a field.
 */
package com.welribex.usersystem.security;

import org.springframework.beans.factory.annotation.Autowired;

public class BasedAccountUserProvider extends AbstractUserProvider {
	private UserGroupRoleProvider userGroupRoleProvider;
	@Autowired
	public void setUserGroupRoleProvider(UserGroupRoleProvider userGroupRoleProvider) {
		this.userGroupRoleProvider = userGroupRoleProvider;
	}

	@Override
	protected UserAdapter loadUserAdapter(String userName) {
		return userGroupRoleProvider.getUserAdapterByLoginId(userName);
	}
}

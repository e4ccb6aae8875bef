/*
 * Supplies AbstractUserProvider with users looked up by user name, not login id, through a
 * field-injected UserGroupRoleProvider.
 */
package com.welribex.usersystem.security;

import org.springframework.beans.factory.annotation.Autowired;

public class DefaultUserProviderImpl extends AbstractUserProvider {
	@Autowired private UserGroupRoleProvider userGroupRoleProvider;
	@Override
	protected UserAdapter loadUserAdapter(String userName) {
		return userGroupRoleProvider.getUserAdapterByUserName(userName);
	}
}

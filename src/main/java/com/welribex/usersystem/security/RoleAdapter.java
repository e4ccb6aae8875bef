/*
 * Copies the id and name of either a domain Role or a user's RoleLink into a serializable
 * framework Role, keeping only those two strings.
 */
package com.welribex.usersystem.security;

import com.welribex.framework.security.Role;
import com.welribex.usersystem.domain.User;

public class RoleAdapter implements Role {
	private static final long serialVersionUID = 5090715896220081123L;
	private String id;
	private String name;
	public RoleAdapter(com.welribex.usersystem.domain.Role role) {
		this.id = role.getId();
		this.name = role.getName();
	}

	public RoleAdapter(User.RoleLink role) {
		this.id = role.getId();
		this.name = role.getName();
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}
}

/*
 * Copies the id and name of either a domain Group or a user's GroupLink into a serializable
 * framework Group, keeping only those two strings.
 */
package com.welribex.usersystem.security;

import com.welribex.framework.security.Group;
import com.welribex.usersystem.domain.User;

public class GroupAdapter implements Group{
	private static final long serialVersionUID = 7035704079697842237L;
	private String id;
	private String name;
	
	public GroupAdapter(com.welribex.usersystem.domain.Group group) {
		this.id = group.getId();
		this.name = group.getName();
	}

	public GroupAdapter(User.GroupLink group) {
		this.id = group.getId();
		this.name = group.getName();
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

/*
 * Fixed identity returned by SecurityThreadUserFactory when there is no user session and no user
 * bound to the thread. Its id and name come from ApplicationThreadUserFactory.SYSTEM, its person
 * from Person.SYSTEM and its domain from the global domain. Groups, roles and the attribute map
 * are new empty collections on every call, and login id, avatar, tokens, mobile, weixin and single
 * attributes are null.
 */
package com.welribex.usersystem.security;

import com.google.common.collect.Maps;
import com.welribex.framework.security.ApplicationThreadUserFactory;
import com.welribex.framework.security.Group;
import com.welribex.framework.security.Role;
import com.welribex.framework.security.User;
import com.welribex.usersystem.domain.Domain;
import com.welribex.usersystem.domain.Person;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.springframework.security.core.token.Token;

public class SystemUser implements User {
	private static final long serialVersionUID = -8192164825878671579L;
	public static final String ID = ApplicationThreadUserFactory.SYSTEM.getUserId();
	public static final String NAME = ApplicationThreadUserFactory.SYSTEM.getUserName();
	public static final String EMAIL = "system@company.example";

	/**
	 * Shared instance; the class holds no instance state, so every instance reports the same
	 * values.
	 */
	public static final SystemUser INSTANCE = new SystemUser();
	@Override
	public Collection<Group> getGroups() {
		return new ArrayList<>();
	}

	@Override
	public Collection<Role> getRoles() {
		return new ArrayList<>();
	}

	@Override
	public String getPersonId() {
		return Person.SYSTEM.getId();
	}

	@Override
	public String getUserId() {
		return ID;
	}

	@Override
	public String getUserName() {
		return NAME;
	}

	/**
	 * The nickname reuses the system name, because this user has no separate display name.
	 */
	@Override
	public String getNickName() {
		return NAME;
	}

	@Override
	public String getDomainId() {
		return Domain.GLOBAL_DOMAIN.getId();
	}

	@Override
	public String getLoginId() {
		return null;
	}

	@Override
	public <T> T getAttribute(String name, Class<T> requiredType) {
		return null;
	}

	@Override
	public String getAvatar() {
		return null;
	}

	@Override
	public Collection<Token> getTokens() {
		return null;
	}

	@Override
	public String getEmail() {
		return EMAIL;
	}

	@Override
	public String getMobile() {
		return null;
	}

	@Override
	public String getWeixin() {
		return null;
	}

	@Override
	public Map<String, Object> getAttributes() {
		return Maps.newHashMap();
	}
}

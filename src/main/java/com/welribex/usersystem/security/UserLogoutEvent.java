/*
 * Authentication event carrying the Authentication of a user who logs out; UserSessionMonitor
 * turns it into a logout log record.
 */
package com.welribex.usersystem.security;

import org.springframework.security.authentication.event.AbstractAuthenticationEvent;
import org.springframework.security.core.Authentication;

/**
 * 用户注销事件
 */
public class UserLogoutEvent extends AbstractAuthenticationEvent {
	private static final long serialVersionUID = 2424822710734762922L;

	public UserLogoutEvent(Authentication authentication) {
		super(authentication);
	}

}

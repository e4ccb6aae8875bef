/*
 * Listens for Spring Security authentication events and writes one log record per successful
 * login, failed login or logout, each tagged with the client's remote address. Success and logout
 * records are written only when the principal is a UserDetailAdapter.
 */
package com.welribex.usersystem.security;

import com.welribex.usersystem.domain.Log;
import com.welribex.usersystem.util.UserLogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.event.AbstractAuthenticationEvent;
import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * 对用户认证态的监听. 记录相关的系统事件.
 */
public class UserSessionMonitor implements ApplicationListener<AbstractAuthenticationEvent> {
	@Autowired
	private UserLogger userLogger;

	@Override
	public void onApplicationEvent(AbstractAuthenticationEvent event) {
		// Spring Security raises both the plain and the interactive success event for a form
		// login; the inner check drops the interactive one when its source is a username/password
		// token, so such a login is logged once.
		if (event instanceof AuthenticationSuccessEvent || event instanceof InteractiveAuthenticationSuccessEvent) {
			// 登录成功并认证通过
			if (event instanceof InteractiveAuthenticationSuccessEvent
					&& event.getSource() instanceof UsernamePasswordAuthenticationToken) {
				// 用户名密码登录的交互式认证成功事件, 不记录
				return;
			}
			Authentication auth = event.getAuthentication();
			// Details must be WebAuthenticationDetails; any other type makes this cast throw
			// ClassCastException.
			WebAuthenticationDetails details = (WebAuthenticationDetails) auth.getDetails();
			if (auth.getPrincipal() instanceof UserDetailAdapter) {
				UserDetailAdapter user = (UserDetailAdapter) auth.getPrincipal();
				String description = "用户 " + user.getUserName() + " 认证通过后成功登录系统. [使用帐号: "
						+ user.getLoginId() + "]";
				// Logged without an explicit level, unlike the failure and logout records.
				userLogger.logEvent(user.getUserId(), "login", details.getRemoteAddress(), "UserSystem", description);
			}
		} else if (event instanceof AbstractAuthenticationFailureEvent) {
			AbstractAuthenticationFailureEvent evt = (AbstractAuthenticationFailureEvent) event;
			Authentication auth = evt.getAuthentication();
			WebAuthenticationDetails details = (WebAuthenticationDetails) auth.getDetails();
			// The attempted principal and the exception message go into the description.
			String description = "认证失败. [使用帐号: " + auth.getPrincipal() + ", message:" + evt.getException().getMessage()
					+ "]";
			// No user id is known for a failed login, so the literal "Unknow" is recorded as the
			// user.
			userLogger.logEvent(Log.Level.Warning, "Unknow", "login", details.getRemoteAddress(), "UserSystem",
					description);
		} else if (event instanceof UserLogoutEvent) {
			UserLogoutEvent evt = (UserLogoutEvent) event;
			Authentication auth = evt.getAuthentication();
			WebAuthenticationDetails details = (WebAuthenticationDetails) auth.getDetails();
			// Logouts with another principal type are not logged.
			if (auth.getPrincipal() instanceof UserDetailAdapter) {
				UserDetailAdapter user = (UserDetailAdapter) auth.getPrincipal();
				String description = "用户 " + user.getUserName() + " 注销后成功登出系统.";
				userLogger.logEvent(Log.Level.Info, user.getUserId(), "logout", details.getRemoteAddress(),
						"UserSystem", description);
			}
		}
	}

}

/*
 * Lets Spring Security build a ProxyWebAuthenticationDetails for each authentication request by
 * passing the whole HttpServletRequest to its constructor.
 */
package com.welribex.usersystem.security;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.AuthenticationDetailsSource;

public class ProxyWebAuthenticationDetailsSource implements AuthenticationDetailsSource<HttpServletRequest, ProxyWebAuthenticationDetails> {

	@Override
	public ProxyWebAuthenticationDetails buildDetails(HttpServletRequest context) {
		return new ProxyWebAuthenticationDetails(context);
	}
}

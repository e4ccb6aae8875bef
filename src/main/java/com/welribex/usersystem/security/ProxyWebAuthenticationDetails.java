package com.welribex.usersystem.security;

import com.welribex.framework.util.ServletUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * Web authentication details whose remote address is the client's as ServletUtils reads it
 * (through proxies), not the socket peer's.
 */
public class ProxyWebAuthenticationDetails extends WebAuthenticationDetails {
	private static final long serialVersionUID = -1435946331093727584L;
	private final String remoteAddress;

	public ProxyWebAuthenticationDetails(HttpServletRequest request) {
		super(request);
		this.remoteAddress = ServletUtils.getRemoteAddr(request);
	}

	@Override
	public String getRemoteAddress() {
		return remoteAddress;
	}
}

/*
 * Authentication failure thrown when the submitted verification code is missing or does not match
 * the one stored in the session.
 */
package com.welribex.usersystem.security;

import org.springframework.security.core.AuthenticationException;

/**
 * 验证码认证异常
 */
public class VerificationCodeAuthenticationException extends AuthenticationException {
	private static final long serialVersionUID = 5888066228655611418L;

	public VerificationCodeAuthenticationException(String msg) {
		super(msg);
	}

	public VerificationCodeAuthenticationException(String msg, Throwable t) {
		super(msg, t);
	}

}

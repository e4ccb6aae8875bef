/*
 * Form login filter that checks a verification code before the usual username and password check.
 * It reads the code from a request parameter, compares it with the code kept in the session, and
 * only then hands over to UsernamePasswordAuthenticationFilter.
 */
package com.welribex.usersystem.security;

import com.welribex.framework.util.StringUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

public class VerificationCodeAuthenticationProcessingFilter extends UsernamePasswordAuthenticationFilter {
	public static final String SPRING_SECURITY_FORM_VERIFICATIONCODE_KEY = "j_verificationcode";

	/**
	 * Defaults to the j_verificationcode form field; obtainVerificationcode reads it and can be
	 * overridden.
	 */
	private String verificationcodeParameter = SPRING_SECURITY_FORM_VERIFICATIONCODE_KEY;

	@Override
	public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
			throws AuthenticationException {
		String verificationCode = obtainVerificationcode(request);

		// A missing or empty code fails at once, before the session is touched.
		if (StringUtils.isEmpty(verificationCode)) {
			throw new VerificationCodeAuthenticationException("must enter verification code");
		}
		// getSession(true) creates a session if none exists, in which case no stored code is
		// found.
		String sessionVerificationCode = (String) request.getSession(true).getAttribute("KAPTCHA_SESSION_KEY");
		// A code serves one attempt only: the next attempt needs a new image.
		request.getSession().removeAttribute("KAPTCHA_SESSION_KEY");

		// Credentials are checked only after the code matches, so a wrong code ends the attempt
		// without a password check.
		if (!StringUtils.compare(verificationCode, sessionVerificationCode)) {
			throw new VerificationCodeAuthenticationException("error verification code");
		}
		return super.attemptAuthentication(request, response);
	}

	protected String obtainVerificationcode(HttpServletRequest request) {
		return request.getParameter(verificationcodeParameter);
	}

}

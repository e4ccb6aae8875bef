/*
 * Extends the Spring Security remember-me filter so that a cookie login also keeps an online-user
 * record. After the parent's success handling, it looks up the session id through
 * onlineUserFilter. If nothing is found, it either moves a record stored under the user id to the
 * lower-cased session id or builds a new signed-in record from the request and the principal. At
 * the end, the User-Agent header is filled in if the record has none.
 */
package com.welribex.usersystem.security.rememberme;

import com.welribex.framework.util.ServletUtils;
import com.welribex.usersystem.domain.Online;
import com.welribex.usersystem.security.UserDetailAdapter;
import com.welribex.usersystem.security.OnlineUserFilter;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.RememberMeServices;

public class RememberMeAuthenticationFilter extends
		org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationFilter {

	@Autowired
	OnlineUserFilter onlineUserFilter;
	
	/**
	 * The manager and the remember-me services are passed in through setters, not through parent
	 * constructor arguments.
	 */
	public RememberMeAuthenticationFilter(AuthenticationManager authenticationManager,
			RememberMeServices rememberMeServices) {
		setAuthenticationManager(authenticationManager);
		setRememberMeServices(rememberMeServices);
	}

	@Override
	protected void onSuccessfulAuthentication(HttpServletRequest request,
			HttpServletResponse response, Authentication authResult) {
		// The parent runs first, so authentication is already in place before the online record is
		// touched.
		super.onSuccessfulAuthentication(request, response, authResult);
		HttpSession session = request.getSession();
		if(session!=null){
			// A record found under the session id means the session is already tracked, and only
			// the agent check below applies.
			Online online = onlineUserFilter.getOnlineByKey(session.getId());
			final String agent = request.getHeader("User-Agent");
			if(online==null){
				// The principal must be a UserDetailAdapter, or this cast throws
				// ClassCastException.
				UserDetailAdapter user = (UserDetailAdapter)authResult.getPrincipal();

				online = onlineUserFilter.getOnlineByKey(user.getUserId());
				// A record kept under the user id gets this session's id, its user-id entry is
				// deleted, and it is saved again.
				if(online!=null){
					online.setSessionId(session.getId().toLowerCase());
					onlineUserFilter.deleteOnlineByKey(user.getUserId());
					onlineUserFilter.saveOnline(online);
				}else{
					online = new Online();
					online.setSessionId(session.getId().toLowerCase());
					online.setCreateTime(new Date());
					online.setIp(ServletUtils.getRemoteAddr(request));
					online.setUserId(user.getUserId());
					online.setPersonId(user.getPersonId());
					online.setUserName(user.getUsername());
					online.setNickName(user.getNickName());
					online.setSignIn(true);
					online.setAgent(agent);
					onlineUserFilter.saveOnline(online);
				}
			}
			if(online!=null){
				// The agent is filled only when blank, so a stored agent is never overwritten.
				if(StringUtils.isBlank(online.getAgent())){
					online.setAgent(agent);
					onlineUserFilter.saveOnline(online);
				}
			}
		}
	}
}

/*
 * Signs a user in after an OpenID provider reported success but no local user was found, that is,
 * a UsernameNotFoundException carrying an OpenIDAuthenticationToken with status SUCCESS. It builds
 * a User from the exchanged attributes, updates the stored user with that id or creates a new one,
 * and puts a username/password token into the security context. It then redirects the browser.
 * Every other failure goes to the parent handler's default handling.
 */
package com.welribex.usersystem.security.openid;

import com.welribex.usersystem.domain.User;
import com.welribex.usersystem.manager.UserSystemManager;
import com.welribex.usersystem.security.ProxyWebAuthenticationDetails;
import com.welribex.usersystem.security.UserAdapter;
import com.welribex.usersystem.security.UserDetailAdapter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.openid.OpenIDAttribute;
import org.springframework.security.openid.OpenIDAuthenticationStatus;
import org.springframework.security.openid.OpenIDAuthenticationToken;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;

/**
 * OpenID认证成功但用户不存在时, 自动注册用户的处理类.
 * 
 */
@Deprecated
public class OpenIDAuthenticationFailureAutoRegisterHandler extends
		SimpleUrlAuthenticationFailureHandler {
	/**
	 * 登录成功后跳转的URL, 设置后优先于 savedRequest. 都没有时跳转到 contextPath
	 */
	private String successRedirectUrl;
	
	/**
	 * A non-blank value overrides both the saved request and the context path.
	 */
	public void setSuccessRedirectUrl(String successRedirectUrl) {
		this.successRedirectUrl = successRedirectUrl;
	}

	/**用户管理的接口**/
	private UserSystemManager userSystemManager;
	@Autowired
	public void setUserSystemManager(UserSystemManager userSystemManager){
		this.userSystemManager = userSystemManager;
	}
	
	@Override
	public void onAuthenticationFailure(HttpServletRequest request,
			HttpServletResponse response, AuthenticationException exception)
			throws IOException, ServletException {
		//注册openId类型的用户
		if(exception instanceof UsernameNotFoundException &&
				exception.getAuthentication() instanceof OpenIDAuthenticationToken &&
				((OpenIDAuthenticationToken)(exception.getAuthentication())).getStatus().equals(OpenIDAuthenticationStatus.SUCCESS)){
			// The saved request is read before the context changes, because it decides the
			// redirect target below.
			DefaultRedirectStrategy redirectStrategy = new DefaultRedirectStrategy();
			SavedRequest savedRequest = new HttpSessionRequestCache().getRequest(request, response);
			// Each known attribute name takes its first value. A later attribute with the same
			// name overwrites an earlier one.
			User user = new User();
			OpenIDAuthenticationToken openIdAuth = (OpenIDAuthenticationToken)exception.getAuthentication();
			for(OpenIDAttribute attr : openIdAuth.getAttributes()){
				if("userId".equals(attr.getName()) && attr.getValues() != null && !attr.getValues().isEmpty()){
					user.setId(attr.getValues().get(0));
				}
				
				if("personId".equals(attr.getName()) && attr.getValues() != null && !attr.getValues().isEmpty()){
					user.setPersonId(attr.getValues().get(0));
				}
				
				if("userName".equals(attr.getName()) && attr.getValues() != null && !attr.getValues().isEmpty()){
					user.setUserName(attr.getValues().get(0));
				}
				
				if("nickName".equals(attr.getName()) && attr.getValues() != null && !attr.getValues().isEmpty()){
					user.setNickName(attr.getValues().get(0));
				}
				
				if("email".equals(attr.getName()) && attr.getValues() != null && !attr.getValues().isEmpty()){
					user.setEmail(attr.getValues().get(0));
				}
			}
			// The lookup uses the id from the "userId" attribute, which stays null if the provider
			// sent none.
			User exist = this.userSystemManager.getUser(user.getId());
			if(exist != null){
				boolean update = false;
				// Only userName, nickName and email are synced, and the comparison treats null as
				// a value. A stored email "a" with no email attribute therefore becomes null and
				// triggers an update. personId is never changed on an existing user.
				if(!StringUtils.equals(user.getUserName(), exist.getUserName())){
					update = true;
					exist.setUserName(user.getUserName());
				}
				if(!StringUtils.equals(user.getNickName(), exist.getNickName())){
					update = true;
					exist.setNickName(user.getNickName());
				}
				if(!StringUtils.equals(user.getEmail(), exist.getEmail())){
					update = true;
					exist.setEmail(user.getEmail());
				}
				if(update){
					this.userSystemManager.updateUser(exist);
				}
				// The stored entity, not the one built from attributes, becomes the signed-in
				// principal.
				user = exist;
			}else{
				//create user .
				this.userSystemManager.createUser(user);
			}
			// The principal is wrapped like a normal login, so its password and authorities come
			// from the adapter, and the request details are attached.
			UserAdapter userAdapter = new UserAdapter(user);
			UserDetailAdapter userDetailAdapter = new UserDetailAdapter(userAdapter);
			UsernamePasswordAuthenticationToken authentication = new  UsernamePasswordAuthenticationToken(userDetailAdapter, 
					userDetailAdapter.getPassword(), userDetailAdapter.getAuthorities());
			authentication.setDetails(new ProxyWebAuthenticationDetails(request));
	        SecurityContextHolder.getContext().setAuthentication(authentication);
	        // Redirect priority: successRedirectUrl if non-blank, then the saved request's URL,
	        // and otherwise the context path.
	        String redirectUrl = request.getContextPath();
	        if(savedRequest != null){
	        	redirectUrl = savedRequest.getRedirectUrl();
	        }
	        if(StringUtils.isNotBlank(successRedirectUrl)){
	        	redirectUrl = successRedirectUrl;
	        }
			redirectStrategy.sendRedirect(request, response, redirectUrl);
		}else{
			// Any other failure takes the parent handler's default handling.
			super.onAuthenticationFailure(request, response, exception);
		}
	}

}

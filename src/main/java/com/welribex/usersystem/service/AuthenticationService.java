/*
 * JSON-RPC service named AuthenticationService for registration, existence checks, password checks
 * and reporting the signed-in user. Passwords go through the us.passwordEncoder bean: registerUser
 * encodes the password before storing it, while login and verifyCurrentUserPassword compare the
 * input with the stored hash using matches. User data comes from UserSystemManager and the session
 * user from UserSessionFactory.
 */
package com.welribex.usersystem.service;

import com.welribex.framework.security.AuthenticatedUser;
import com.welribex.framework.service.ServiceResult;
import com.welribex.framework.service.jsonrpc.JSONRpcService;
import com.welribex.usersystem.domain.User;
import com.welribex.usersystem.manager.UserSystemManager;
import com.welribex.usersystem.security.AuthenticationUserImpl;
import com.welribex.usersystem.security.UserSessionFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.security.crypto.password.PasswordEncoder;

@JSONRpcService(name="AuthenticationService")
public class AuthenticationService {

	/**
	 * login returns -1 on any exception, 0 for an unknown user, 1 for a wrong password and 255
	 * when the password matches.
	 */
	public static final int LOGIN_RESULT_BIZERR   = -1;
	public static final int LOGIN_RESULT_SUCCESS  = 255;
	public static final int LOGIN_RESULT_ERRPWD   = 1;
	public static final int LOGIN_RESULT_NOUSER   = 0;

	@Autowired
	private UserSystemManager userSystemManager;

	/**
	 * Registration User
	 */
	public ServiceResult registerUser(User user){
		user.setRegDate(new Date());
		// The plain password is replaced by its encoded form before createUser stores it, so the
		// user returned in the result holds the hash.
		user.setPassword(passwordEncoder.encode(user.getPassword()));
		userSystemManager.createUser(user);

		ServiceResult result = new ServiceResult();
		result.setResult(user);
		return result;
	}
	
	@Resource(name="us.passwordEncoder")
	private PasswordEncoder passwordEncoder;

	public boolean existsUserId(String userId){
		try {
			User user = userSystemManager.getUser(userId);
			return user!=null;
		} catch (DataAccessException e) {
			// The error is printed and rethrown, so a failed lookup is never reported as a missing
			// user.
			e.printStackTrace();
			throw e;
		}
	}
	public boolean existsUserEmail(String email){
		try {
			User user = userSystemManager.getUserByEmail(email);
			return user!=null;
		} catch (DataAccessException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public boolean verifyCurrentUserPassword(String password){
		try {
			// The session user is cast to AuthenticationUserImpl. Anonymous or unauthenticated
			// sessions return false before any lookup.
			AuthenticationUserImpl au = (AuthenticationUserImpl)UserSessionFactory.currentUser();
			if(au.isAnonymousUser()||!au.isAuthenticated())
				return false;
			
			final User user = userSystemManager.getUser(au.getUserId());
			// A missing user record counts as a failed check.
			if(user==null||!passwordEncoder.matches(password, user.getPassword()))
				return false;
			return true;
		} catch (DataAccessException e) {
			// Data access errors end as false here, whereas existsUserId and existsUserEmail
			// rethrow them.
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Checks a user's password and returns one of the LOGIN_RESULT codes.
	 */
	public int login(String userId, String password){
		// Any exception, not only data access errors, is mapped to LOGIN_RESULT_BIZERR.
		try {
			User user = userSystemManager.getUser(userId);
			if (user == null) {
				return LOGIN_RESULT_NOUSER;
			}

			if(passwordEncoder.matches(password, user.getPassword())) {
				return LOGIN_RESULT_SUCCESS;
			}else{
				return LOGIN_RESULT_ERRPWD;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return LOGIN_RESULT_BIZERR;
		}
	}


	/** current authenticated user as a UserClient. */
	public ServiceResult currentUser(){
		try {
			// Fields are copied from the session user as they are, so an unauthenticated session
			// gives authed false. Any exception gives code -1 with no result.
			AuthenticatedUser au = UserSessionFactory.currentUser();
			UserClient uc = new UserClient();
			uc.setAuthed(au.isAuthenticated());
			uc.setLoginId(au.getLoginId());
			uc.setPersonId(au.getPersonId());
			uc.setUserId(au.getUserId());
			uc.setUserName(au.getUserName());
			uc.setNickName(au.getNickName());

			return new ServiceResult(1, "get current user succ.", uc);
		} catch (Exception e) {
			return new ServiceResult(-1, "get current user failed.");
		}
	}

	/**
	 * check user Names
	 */
	public ServiceResult checkUserNames(String[] userNames){
		List<Integer> rs = new ArrayList<Integer>();
		// Builds one entry per input name, in the same order: 1 when a user has that name and 0
		// otherwise. For example, a taken name followed by a free one gives [1, 0].
		for(int i=0; i<userNames.length; i++){
			String userName = userNames[i];
			Object obj = userSystemManager.getUserByUserName(userName);
			rs.add(obj==null?new Integer(0):new Integer(1));
		}
		return new ServiceResult(1, "OK", rs);
	}

	/** Client view of the current user. */
	public static class UserClient {
		private String userId;
		private String userName;
		private String nickName;
		private String personId;
		/**
		 * Holds the session user's isAuthenticated value.
		 */
		private boolean authed;
		private String loginId;

		public String getUserId() {
			return userId;
		}
		public void setUserId(String userId) {
			this.userId = userId;
		}
		public String getUserName() {
			return userName;
		}
		public void setUserName(String userName) {
			this.userName = userName;
		}
		public String getPersonId() {
			return personId;
		}
		public void setPersonId(String personId) {
			this.personId = personId;
		}
		public boolean isAuthed() {
			return authed;
		}
		public void setAuthed(boolean authed) {
			this.authed = authed;
		}
		public String getLoginId() {
			return loginId;
		}
		public void setLoginId(String loginId) {
			this.loginId = loginId;
		}
		public String getNickName() {
			return nickName;
		}
		public void setNickName(String nickName) {
			this.nickName = nickName;
		}
	}

}

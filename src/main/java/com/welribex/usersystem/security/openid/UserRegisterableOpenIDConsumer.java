/*
 * Turns a successful OpenID sign-in into a local user. checkOrRegister reads the identity and the
 * userId, personId, userName, nickName and email attributes, fills in missing names, and passes
 * everything to registerUserByOpenId. That method looks up the OpenID as a login id and then takes
 * one of these paths: if the OpenID is already registered and syncUserInfo is false, it leaves
 * everything as it is; otherwise it updates the user that owns the OpenID, or adds the OpenID to
 * the user named by userId (only while that user is signed in), or creates a new user with a
 * password-less Openid account. The syncUserInfo field, set through setSyncUserInfo, is the flag
 * that checkOrRegister passes on.
 */
package com.welribex.usersystem.security.openid;

import com.welribex.framework.security.AuthenticatedUser;
import com.welribex.usersystem.domain.User;
import com.welribex.usersystem.manager.UserSystemManager;
import com.welribex.usersystem.security.UserSessionFactory;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.openid4java.consumer.ConsumerException;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.discovery.DiscoveryException;
import org.openid4java.message.AuthSuccess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.openid.OpenIDAttribute;
import org.springframework.security.openid.OpenIDConsumerException;

public class UserRegisterableOpenIDConsumer extends AutoRegisterOpenIDConsumer{
	/**
	 * Defaults to true, so the profile fields from the provider replace the stored ones unless
	 * setSyncUserInfo turns this off.
	 */
	private boolean syncUserInfo = true;

	@Autowired
	private UserSystemManager userSystemManager;

	/**
	 * Builds its own ConsumerManager, whose constructor may throw ConsumerException.
	 */
	public UserRegisterableOpenIDConsumer() throws ConsumerException {
		this(new ConsumerManager());
	}

	public UserRegisterableOpenIDConsumer(ConsumerManager consumerManager) {
		super(consumerManager);
	}

	public UserRegisterableOpenIDConsumer(List<OpenIDAttribute> attributesToFetch)
			throws ConsumerException {
		super(attributesToFetch);
	}

	public UserRegisterableOpenIDConsumer(ConsumerManager consumerManager,
			List<OpenIDAttribute> attributesToFetch) throws ConsumerException {
		super(consumerManager, attributesToFetch);
	}

	public void setSyncUserInfo(boolean syncUserInfo) {
		this.syncUserInfo = syncUserInfo;
	}

	/**
	 * Called when a successful authentication is completed.
	 * @param response response from the OP
	 * @param attributes list of attributes collected from OP
	 */
	@Override
	protected void checkOrRegister(AuthSuccess response, List<OpenIDAttribute> attributes) throws OpenIDConsumerException {
		String openId;
		// Reading the identity can fail discovery; the DiscoveryException is wrapped so callers
		// only handle OpenIDConsumerException.
		try {
			openId = response.getIdentity();
		}
		catch (DiscoveryException e) {
			throw new OpenIDConsumerException("Error reading the OpenID identity", e);
		}

		String userId=null, personId=null, userName=null, nickName=null, email=null;
		// Each wanted attribute takes its first value. Attributes with null or empty value lists
		// are skipped, and a later attribute with the same name overwrites an earlier one.
		for(OpenIDAttribute attr : attributes){
			if("userId".equals(attr.getName()) && attr.getValues()!=null && !attr.getValues().isEmpty())
				userId = attr.getValues().get(0);

			if("personId".equals(attr.getName()) && attr.getValues()!=null && !attr.getValues().isEmpty())
				personId = attr.getValues().get(0);

			if("userName".equals(attr.getName()) && attr.getValues()!=null && !attr.getValues().isEmpty())
				userName = attr.getValues().get(0);

			if("nickName".equals(attr.getName()) && attr.getValues()!=null && !attr.getValues().isEmpty())
				nickName = attr.getValues().get(0);

			if("email".equals(attr.getName()) && attr.getValues()!=null && !attr.getValues().isEmpty())
				email = attr.getValues().get(0);
		}

		if(StringUtils.isBlank(userName) && StringUtils.isNotBlank(email)){
			if(email.indexOf("@") != -1){
				userName = StringUtils.substringBefore(email, "@");
			}else{
				userName = email;
			}
		}

		// nickName falls back to userName, which is still null when the provider sent neither
		// userName nor email.
		if(StringUtils.isBlank(nickName)){
			nickName = userName;
		}

		registerUserByOpenId(userId, personId, openId, email, userName, nickName, syncUserInfo);
	}

	public void registerUserByOpenId(String userId, String personId, String openId,
			String email, String userName,String nickName, boolean syncUserInfo) throws OpenIDConsumerException {

		User.Account account = userSystemManager.getAccountByLoginId(openId);
		// An existing account with sync turned off is accepted as it is, with nothing written.
		if(account!=null){
			if(!syncUserInfo)
				return ;
		}

		//a registered login id syncs the user it is registered to.
		User user = account != null ? userSystemManager.getUserByLoginId(openId) : userSystemManager.getUser(userId);
		// user is the owner of the existing account or the user whose id came in the userId
		// attribute; null means neither was found, and a new user is built below.
		if(user != null){
			//only the user signed in here may add a new login id to its account.
			AuthenticatedUser current = UserSessionFactory.currentUser();
			// The check applies only when the OpenID is new. An OpenID that is already registered
			// belongs to this user, so it skips the check. On failure the method throws and the
			// user is not saved.
			if(account == null && (!current.isAuthenticated() || !user.getId().equals(current.getUserId())))
				throw new OpenIDConsumerException("Sign in as the user to add the OpenID account.");
			// Runs for new and existing OpenIDs alike; the account is then read back by login id
			// so that its type can be set to Openid.
			user.addAccount(openId);
			account = user.getAccountByLoginId(openId);
			account.setType(User.Account.Type.Openid);

			// Any field that differs is replaced, even with null, so a provider that omits email
			// clears the stored email.
			if(syncUserInfo){
				if(!StringUtils.equals(userName, user.getUserName()))
					user.setUserName(userName);
				if(!StringUtils.equals(nickName, user.getNickName()))
					user.setNickName(nickName);
				if(!StringUtils.equals(email, user.getEmail()))
					user.setEmail(email);
			}

			// A single update saves both the account change and any synced fields.
			userSystemManager.updateUser(user);

			return ;
		}

		// The new user takes userId as its id, which is null if the provider sent no userId
		// attribute.
		user = new User();
		user.setId(userId);
		user.setUserName(userName);
		user.setNickName(nickName);
		user.setEmail(email);
		user.setRegDate(new java.util.Date());

		user.addAccount(openId);
		account = user.getAccountByLoginId(openId);
		account.setType(User.Account.Type.Openid);
		// OpenID accounts are stored with no local password.
		account.setPassword(null);

		userSystemManager.createUser(user);
	}
}

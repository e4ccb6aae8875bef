/*
 * Links an OpenID identity, after a successful assertion, to an existing user as an OpenID login
 * account. checkOrRegister reads the asserted identity and takes a user id from the exchanged
 * attributes. It loads that user through the injected manager, then either adds a new account,
 * when the identity is unknown and that same user is signed in, or confirms that no other user
 * owns the identity. setUserSystemManager must be called before checkOrRegister, because no
 * constructor sets the manager.
 */
package com.welribex.usersystem.security.openid;

import com.welribex.framework.security.AuthenticatedUser;
import com.welribex.usersystem.domain.User;
import com.welribex.usersystem.manager.UserSystemManager;
import com.welribex.usersystem.security.UserSessionFactory;

import java.util.List;

import org.openid4java.consumer.ConsumerException;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.discovery.DiscoveryException;
import org.openid4java.message.AuthSuccess;
import org.springframework.security.openid.OpenIDAttribute;
import org.springframework.security.openid.OpenIDConsumerException;

/**
 * 默认根据userId将OpenId注册为account.
 */
public class AccountRegisterableOpenIDConsumer extends AutoRegisterOpenIDConsumer{

	/**
	 * Set only through setUserSystemManager; every constructor leaves it null.
	 */
	private UserSystemManager userSystemManager;
	
	public AccountRegisterableOpenIDConsumer(ConsumerManager manager) {
		super(manager);
	}
	
	public AccountRegisterableOpenIDConsumer() throws ConsumerException {
		// Delegates to the ConsumerManager constructor with a freshly created manager.
		this(new ConsumerManager());
	}
	
	public AccountRegisterableOpenIDConsumer(ConsumerManager manager, List<OpenIDAttribute> attributes) throws ConsumerException {
		super(manager, attributes);
	}

	public AccountRegisterableOpenIDConsumer(List<OpenIDAttribute> attributes)
			throws ConsumerException {
		super(attributes);
	}

	@Override
	protected void checkOrRegister(AuthSuccess response, List<OpenIDAttribute> attributes) throws OpenIDConsumerException {
		String openId;
		try {
			openId = response.getIdentity();
		} catch (DiscoveryException e) {
			throw new OpenIDConsumerException("Error reading the OpenID identity", e);
		}
		
		String userId = null;
		// The loop never breaks, so if several "userId" attributes carry values the last one wins.
		// If none does, userId stays null and getUser is called with null.
		for(OpenIDAttribute attr : attributes){
			if("userId".equals(attr.getName()) && attr.getValues() != null && !attr.getValues().isEmpty()){
				userId = attr.getValues().get(0);
			}
		}
		User user = userSystemManager.getUser(userId);
		if(user == null){
			throw new OpenIDConsumerException("User Not Found!");
		}
		User.Account account = user.getAccountByLoginId(openId);
		if(account == null){
			//a new login id must not be registered to an other user, and only the user signed in here may add it.
			AuthenticatedUser current = UserSessionFactory.currentUser();
			// Ownership by another user is checked before the session. Only then must the current
			// session be signed in as this very user, so an identity cannot be attached to someone
			// else's record.
			if(userSystemManager.getUserByLoginId(openId) != null){
				throw new OpenIDConsumerException("LoginId is exist of an other user.");
			}else if(!current.isAuthenticated() || !user.getId().equals(current.getUserId())){
				throw new OpenIDConsumerException("Sign in as the user to add the OpenID account.");
			}
			// The new account is typed Openid and saved by updating the whole user.
			account = new User.Account();
			account.setLoginId(openId);
			account.setType(User.Account.Type.Openid);
			user.addAccount(account);
			userSystemManager.updateUser(user);
		}else{
			//the login id is already registered to a user.
			User owner = userSystemManager.getUserByLoginId(openId);
			// The account already sits on this user, but a lookup by login id may still return a
			// different owner, and that case is rejected. A null owner is accepted.
			if(owner != null && !owner.getId().equals(user.getId())){
				throw new OpenIDConsumerException("LoginId is exist of an other user.");
			}
		}
	}

	public void setUserSystemManager(UserSystemManager userSystemManager) {
		this.userSystemManager = userSystemManager;
	}
	
}

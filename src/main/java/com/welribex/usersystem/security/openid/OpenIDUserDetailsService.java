/*
 * Resolves a local user for an OpenID login token, linking or registering one when needed.
 * loadUserDetails first looks the identity URL up as a login id. Failing that, it builds a User
 * from the token's attributes and requires a userName. It then matches an existing user by userId,
 * or by email when no userId was sent, and doUpdate links the OpenID account and syncs the profile
 * fields. Otherwise it creates a new user that carries the OpenID account. Both collaborators are
 * injected through setters.
 */
package com.welribex.usersystem.security.openid;

import com.welribex.usersystem.domain.User;
import com.welribex.usersystem.manager.UserSystemManager;
import com.welribex.usersystem.security.AbstractUserProvider;
import com.welribex.usersystem.security.UserAdapter;
import com.welribex.usersystem.security.UserDetailAdapter;
import com.welribex.usersystem.security.UserGroupRoleProvider;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.AuthenticationUserDetailsService;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.openid.OpenIDAttribute;
import org.springframework.security.openid.OpenIDAuthenticationToken;

/**
 * 自动注册用户名.
 */
public class OpenIDUserDetailsService extends AbstractUserProvider implements AuthenticationUserDetailsService<OpenIDAuthenticationToken> {
    private final Logger logger = LoggerFactory.getLogger(OpenIDUserDetailsService.class);

    private UserGroupRoleProvider userGroupRoleProvider;
    
    private UserSystemManager userSystemManager;

    @Autowired
    public void setUserSystemManager(UserSystemManager userSystemManager) {
        this.userSystemManager = userSystemManager;
    }

    @Autowired
    public void setUserGroupRoleProvider(UserGroupRoleProvider userGroupRoleProvider) {
        this.userGroupRoleProvider = userGroupRoleProvider;
    }

    /**
     * Resolves a login id through the group/role provider; loadUserDetails passes the OpenID
     * identity URL as that id.
     */
    @Override
    protected UserAdapter loadUserAdapter(String userName) {
        return userGroupRoleProvider.getUserAdapterByLoginId(userName);
    }

    @Override
    public UserDetails loadUserDetails(OpenIDAuthenticationToken token) throws UsernameNotFoundException {
    	String openId = token.getIdentityUrl();
    	// An identity already registered as a login id returns at once, without reading any
    	// attribute.
    	UserAdapter userAdapter = loadUserAdapter(openId);
    	if(userAdapter != null){
    		return new UserDetailAdapter(userAdapter);
    	}
        User user = new User();
        // Each known name takes its attribute's first value. A later attribute with the same name
        // overwrites an earlier one.
        for(OpenIDAttribute attr : token.getAttributes()){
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
        // Without a userName the token cannot register anyone, so the login fails with
        // UsernameNotFoundException.
        if(StringUtils.isBlank(user.getUserName())){
            throw new UsernameNotFoundException(String.format("not found user with openId[%s] and not found [username] in openIDAttribute", openId));
        }
        // One account object serves both paths: it is linked to a matched user or attached to the
        // new one.
        User.Account account = new User.Account();
        account.setType(User.Account.Type.Openid);
        account.setLoginId(openId);

        // A userId present but unmatched falls through and creates a user with that id. With no
        // userId, an email is required: a matching email links to that user, and an unmatched one
        // creates a new user. No userId and no email fails.
        if(StringUtils.isNotBlank(user.getId())){
            User exist = this.userSystemManager.getUser(user.getId());
	        if(exist != null){//use this user if a user with this id exists.
	            logger.debug(String.format("user[%s] already exist,just return this user.", user.getId()));
	            doUpdate(openId, user, account, exist);
	            return new UserDetailAdapter(new UserAdapter(exist));
	        }
        }else{
            if(StringUtils.isNotBlank(user.getEmail())){
                User exist = this.userSystemManager.getUserByEmail(user.getEmail());
                if(exist != null){
                    logger.debug(String.format("user with email[%s] already exist, just return this user.", user.getEmail()));
                    doUpdate(openId, user, account, exist);
                    return new UserDetailAdapter(new UserAdapter(exist));
                }
            }else{
                throw new UsernameNotFoundException(String.format("not found user with openId[%s] and not found [userId] in openIDAttribute and no email address found", openId));
            }
        }

        // Registration date is the current time; the account is added before createUser so both
        // are saved together.
        user.addAccount(account);
        user.setRegDate(new Date());
        this.userSystemManager.createUser(user);
        logger.info(String.format("register a new user for openId[%s] login", openId));
        return new UserDetailAdapter(new UserAdapter(user));
    }

    /**
     * Adds the account if the user does not yet have this login id, and copies userName, nickName
     * and email, with null compared as a value. updateUser runs once, only if something changed.
     * personId is never synced.
     */
    private void doUpdate(String openId, User user, User.Account account, User exist){
        boolean update = false;
        if(exist.getAccountByLoginId(openId) == null) {
            update = true;
            exist.addAccount(account);
        }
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
    }
}

/*
 * Turns a user id into that user's user name through UserSystemManager, and returns null when no
 * user has the id.
 */
package com.welribex.usersystem.support;

import com.welribex.framework.util.Translator;
import com.welribex.usersystem.domain.User;
import com.welribex.usersystem.manager.UserSystemManager;

import org.springframework.beans.factory.annotation.Autowired;

public class UserTranslator implements Translator<String, String> {

    @Autowired
    private UserSystemManager userSystemManager;
	
	@Override
	public String translate( String userId ) {
    	User u = userSystemManager.getUser( userId );
    	if ( u == null )
    		return null;
    	return u.getUserName();
	}

}

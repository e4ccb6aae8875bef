/*
 * Turns a person id into a display name: null when no person matches, the one non-empty name when
 * only the first or only the last name is set, and otherwise both joined by a space.
 */
package com.welribex.usersystem.support;

import com.welribex.framework.util.StringUtils;
import com.welribex.framework.util.Translator;
import com.welribex.usersystem.domain.Person;
import com.welribex.usersystem.manager.UserSystemManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PersonTranslator implements Translator<String, String> {

    @Autowired
    private UserSystemManager userSystemManager;
	
	@Override
	public String translate(String personId) {
    	Person p = userSystemManager.getPersonById( personId );
    	if ( p == null )
    		
    		return null;
    	
    	if ( !StringUtils.isEmpty( p.getFirstName() ) && StringUtils.isEmpty( p.getLastName() ) ) {
    		
    		return p.getFirstName();
    	}
    	
    	if ( !StringUtils.isEmpty( p.getLastName() ) && StringUtils.isEmpty( p.getFirstName() ) ) {
    		
    		return p.getLastName();
    	}
    	
    	// Reached when both names are set, e.g. first "Ann" and last "Lee" give "Ann Lee".
    	return p.getFirstName() + " " + p.getLastName();
	}

}

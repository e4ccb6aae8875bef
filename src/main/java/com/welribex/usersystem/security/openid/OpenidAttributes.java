/*
 * Builds, once in a static initializer, the fixed list of attribute-exchange attributes to request
 * from an OpenID provider. The list mixes standard schema.openid.net and axschema.org types with
 * the custom user types. getAttributes returns this shared list itself, not a copy.
 */
package com.welribex.usersystem.security.openid;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.openid.OpenIDAttribute;

final public class OpenidAttributes {

	/**
	 * Holds the attributes in the order they are added below.
	 */
	private static final List<OpenIDAttribute> ATTRIBUTES = new ArrayList<OpenIDAttribute>();
	
	static {
		OpenIDAttribute firstNameAttr = new OpenIDAttribute("firstName", "http://schema.openid.net/namePerson/first");
		// firstName, lastName, email, email2 and the four custom attributes are marked required;
		// the rest are optional.
		firstNameAttr.setRequired(true);
		 
		OpenIDAttribute lastNameAttr = new OpenIDAttribute("lastName", "http://schema.openid.net/namePerson/last");
		lastNameAttr.setRequired(true);
		 
		OpenIDAttribute emailAttr = new OpenIDAttribute("email", "http://schema.openid.net/contact/email");
		emailAttr.setRequired(true);
		 
		OpenIDAttribute languageAttr = new OpenIDAttribute("language", "http://schema.openid.net/language/pref");

        OpenIDAttribute birthDateAttr = new OpenIDAttribute("birthDate", "http://schema.openid.net/birthDate");

        OpenIDAttribute namePersonAttr = new OpenIDAttribute("namePerson", "http://schema.openid.net/namePerson");

        OpenIDAttribute friendlyNameAttr = new OpenIDAttribute("friendlyName", "http://schema.openid.net/namePerson/friendly");

        OpenIDAttribute countryAttr = new OpenIDAttribute("country", "http://schema.openid.net/contact/country/home");

        // email2 and namePerson2 repeat email and namePerson under axschema.org URIs. The
        // consumers in this package read only the name "email", so a value that arrives only as
        // email2 is not copied to a user.
        OpenIDAttribute email2Attr = new OpenIDAttribute("email2", "http://axschema.org/contact/email");
        email2Attr.setRequired(true);

        OpenIDAttribute namePerson2Attr = new OpenIDAttribute("namePerson2", "http://axschema.org/namePerson");
        
        //custom extension attributes
        OpenIDAttribute userIdAttr = new OpenIDAttribute("userId", OpenIDTypeURIs.USER_ID);
        // These names are the ones the consumers in this package match, and their URIs are the
        // ones the provider uses in its fetch response.
        userIdAttr.setRequired(true);

        OpenIDAttribute personIdAttr = new OpenIDAttribute("personId",OpenIDTypeURIs.PERSON_ID);
        personIdAttr.setRequired(true);
        
        OpenIDAttribute userNameAttr = new OpenIDAttribute("userName",OpenIDTypeURIs.USER_NAME);
        userNameAttr.setRequired(true);
        
        OpenIDAttribute nickNameAttr = new OpenIDAttribute("nickName", OpenIDTypeURIs.USER_NICK);
        nickNameAttr.setRequired(true);
        

		ATTRIBUTES.add(firstNameAttr);
		ATTRIBUTES.add(lastNameAttr);
		ATTRIBUTES.add(emailAttr);
		ATTRIBUTES.add(languageAttr);
        ATTRIBUTES.add(birthDateAttr);
        ATTRIBUTES.add(namePersonAttr);
        ATTRIBUTES.add(friendlyNameAttr);
        ATTRIBUTES.add(countryAttr);
        ATTRIBUTES.add(email2Attr);
        ATTRIBUTES.add(namePerson2Attr);
        
        ATTRIBUTES.add(userIdAttr);
        ATTRIBUTES.add(personIdAttr);
        ATTRIBUTES.add(userNameAttr);
        ATTRIBUTES.add(nickNameAttr);
	}

	/**
	 * Every caller receives the same list instance, so a change made through one caller is seen by
	 * all.
	 */
	public final static List<OpenIDAttribute> getAttributes(){
		return ATTRIBUTES;
	}
    

}

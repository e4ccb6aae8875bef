/*
 * Holds the event name strings for user actions; UserLogger filters on LOGIN when listing a user's
 * login history.
 */
package com.welribex.usersystem.util;

public abstract class UserEvents {
	public static final String LOGIN = "login";
	public static final String LOGOUT = "logout";
	
	/**
	 * These names contain spaces, so they must be matched exactly as written.
	 */
	public static final String SETPASSWORD = "set password";
	public static final String FINDPASSWORD = "find password";

	public static final String UPDATEPROPERTY = "update property";
	
	public static final String LOCKUSER = "lock user";
	public static final String UNLOCKUSER = "unlock user";
	public static final String DISABLEUSER = "disable user";
	public static final String ENABLEUSER = "enable user";

}

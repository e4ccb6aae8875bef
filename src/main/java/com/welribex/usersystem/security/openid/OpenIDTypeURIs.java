/*
 * Attribute-exchange type URIs for the custom user properties. The provider's fetch response and
 * the requested attribute list both use them, so values are matched by the same URIs.
 */
package com.welribex.usersystem.security.openid;

/**
 * Openid AX 扩展属性类型 URI 定义.
 */
public abstract class OpenIDTypeURIs {
	public static final String USER_ID = "http://schema.openid.net/welribex/user/user-id";
	public static final String PERSON_ID = "http://schema.openid.net/welribex/user/person-id";
	public static final String USER_NAME = "http://schema.openid.net/welribex/user/user-name";
	public static final String USER_NICK = "http://schema.openid.net/welribex/user/user-nick";
}

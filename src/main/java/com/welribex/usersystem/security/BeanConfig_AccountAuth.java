/*
 * Empty class marked @Configurable; it declares no beans or members.
 */
package com.welribex.usersystem.security;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class BeanConfig_AccountAuth {
}
